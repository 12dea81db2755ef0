/*
 * Runs an audio playlist screen: it gets a Playlist, shows it in a RecyclerView, and drives
 * playback through a bound AudioService, using start intents for commands and local broadcasts for
 * state. onCreate either builds a fixed playlist from resource arrays or asks
 * Audio461428_PlaylistManager to load one; the PlaylistManagerReceiver then installs the loaded or
 * expanded playlist, hands it to the service and refreshes the list. onStart binds the service and
 * registers the receivers, and onStop unbinds them and saves the playlist, so the service fields
 * and views are usable only between those calls. Shuffle and repeat modes are shared between the
 * activity's playlist, the service's playlist and a SharedPreferences file. Ringtone actions pass
 * through write-settings and storage permission steps, with pendingPermissionType and
 * pendingTrackPosition carrying the request between callbacks.
 */
package com.TorteTro;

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
 * Acts as its own click listener for the transport buttons, as the row-click listener for the
 * playlist adapter and as the provider of each row's context menu, so all user input reaches the
 * methods below.
 */
public class Audio461428 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Kept so saveListPosition and restoreListPosition can read and set the scroll position of the
     * track list.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist shown in the list; it is replaced when the playlist manager broadcasts a loaded
     * or expanded playlist, and by the service's own object when both are the same playlist on
     * connect.
     */
    private Playlist audioPlaylist;
    /**
     * Set by onCreateOptionsMenu only when a refresh action is wanted; its action view is expanded
     * and collapsed as the refresh spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * True only for an expandable playlist; onCreateOptionsMenu removes the refresh item when it
     * is false. Saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Remembers that a spinner was asked for before the menu existed, so onCreateOptionsMenu can
     * start it once refreshMenuItem is found; saved and restored with the instance state.
     */
    private boolean progressPending;
    private boolean showShareAction = true;
    /**
     * When true and no explicit track is queued, the first point at which both playlist and
     * service exist starts track 0.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
     * consumed by refreshPlaylistList or onServiceConnected, whichever first has both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text placed in the track title view; it is saved with the instance state and compared
     * with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceConnected is set in onServiceConnected, while serviceBinding stops onStart from
     * issuing a second bindService while one is still pending; onStop resets both only if the
     * connection was made.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * These flags gate both which context menu entries are added and whether the chosen action
     * runs.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Inflated once in onCreateDialog for dialog 2 and filled again each time onPrepareDialog runs
     * for that dialog.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until dialog 2 is dismissed or cancelled; saved so the dialog
     * content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description in dialog 2, read from the scroll view in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are the contents of dialog 2; showTrackInfo writes them, onPrepareDialog shows
     * them and the instance state carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null while dialog 3 is in progress, saved as a
     * parcelable, and cleared when a result arrives or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, cancelled by the dialog 3 cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared against a live stream's URI by isNewHtml; when equal, dialog 3 skips the network
     * fetch and shows empty info. Volatile because task callbacks may read it off the main thread.
     */
    volatile String lastBadHtml;

    private AudioCacheApi cacheReceiver;
    /**
     * Cancelled and cleared in onStop so a cache pass cannot outlive the visible activity.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Local broadcast manager through which the three receivers are registered in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private static boolean firstLaunch = true;
    /**
     * Set true when the activity hands over a non-configuration instance and reset on every
     * onPause.
     */
    private boolean retainingConfiguration;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static checker shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Start at a fixed default until applyToolbarColors replaces them; accentColor tints the
     * transport buttons, title and times, and iconColor tints the shuffle and repeat indicators in
     * their off states.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created lazily by showToast and reused, so each message only changes the text of the same
     * toast before showing it.
     */
    private Toast toast = null;

    /**
     * Visibility that the next blink tick applies to the current time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread and used to post dialog work from task
     * callbacks back to it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    // Makes the current time blink while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick applies the current flag and then flips it, so successive ticks alternate
        // between visible and invisible; stopBlinking forces the view back to visible.
        public final void run() {
            if (currentTimeView != null) {
                int visibility = Audio461428.this.blinkVisible? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                Audio461428.this.blinkVisible = !Audio461428.this.blinkVisible;
            }
        }
    });
    /**
     * Looked up afresh by updateSeekBar and cleared in onStop, so a stopped activity has no seek
     * bar reference.
     */
    private SeekBar seekBar;
    /**
     * Refreshes the seek bar and elapsed time once and re-posts itself after 1000 ms while the
     * service reports playing; when playback pauses or stops, or the service or seek bar is gone,
     * the loop ends and updateSeekBar has to start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService == null)
                return;
            else if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                String timeText;
                // The service returns -1 when it has no position; the time text then falls back to
                // "0:00" instead of a formatted value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                // Posting on the seek bar ties the next tick to that view; with playback not
                // running nothing is posted and the updates stop.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
                return;
            }
        }
    };

    /**
     * -1 until onCreate reads the app label's string id from AppInfo. It gives the app name in
     * share text.
     */
    int appNameId = -1;
    /**
     * Ringtone type (1 to 3) and list position of a ringtone request waiting on a permission step;
     * -1 means none, and every success, refusal or cancel resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Background colour from the toolbar swatch, applied to the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    // onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of steps matters: controls are inflated before the buttons are looked up, the
        // saved state is read before the load age is chosen, and the playlist is either loaded
        // asynchronously or built here before the ad and colours are set.
        super.onCreate(savedInstanceState);
        // 设置应用名称
        final int appname = R.string.Audio461428_activity_title;
        // Needed before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(appname);

        // 创建“音乐播放器控件”
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is absent when the layout has none, in which case the control lookups below
        // simply find nothing and are skipped.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // 设置各按钮响应事件
        // 播放
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // 暂停
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // 次一首/下一首
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // 乱序/重复
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // 创建轨道列表界面
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it skip a full relayout
        // on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read the app label's string id once.
        if (appNameId == -1) {
            // AppInfo supplies the label id that share actions fall back to when there is no track
            // text.
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when dialog 2 was showing or a fetch for dialog 3 was under way before recreation;
        // it changes the playlist load age below.
        boolean trackInfoPending = false;

        // 获取曲目信息
        if (savedInstanceState != null) {

            // state starts as the saved dialog 2 flag and becomes true also when a fetch item was
            // saved, so trackInfoPending equals showingTrackInfo OR a pending fetch.
            boolean state = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = state;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                state = true;
            }
            trackInfoPending = state;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing key gives scroll offset 0, the top of the description.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title view gets the saved text back so the screen does not show a blank title
            // before the service reports in.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 is the default when the extra is missing, meaning no track is to be started.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on each creation; only the code paths that consume it read it later.
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, no new request is sent; the result
        // arrives through PlaylistManagerReceiver. On a fresh start the expandable flags are
        // computed here because there is no saved state to restore them from.
        if (Audio461428_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio461428_track_types, R.array.Audio461428_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio461428_PlaylistManager.isExpanding(this)) {
                // Sets progressPending because the menu does not exist yet, so onCreateOptionsMenu
                // starts the spinner later.
                startRefreshProgress();
            }
        } else { // 创建一个新的播放列表
            // Otherwise an expandable playlist is requested from the manager, while a fixed one is
            // built directly from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461428_track_types, R.array.Audio461428_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, one day; with dialog 2 showing or a fetch
                // pending it becomes 0 instead.
                long maxAge = 86400000L;
                if ((showingTrackInfo) || (trackInfoPending)) {
                    maxAge = 0L;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id is used by expandPlaylist and, when no playlist is loaded, as the
                // asset folder for track info lookups.
                builder.id = "Audio461428/playlist_19";
                builder = builder.addTracks(this,
                                R.array.Audio461428_track_files, R.array.Audio461428_track_titles,
                                R.array.Audio461428_track_descriptions, R.array.Audio461428_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // Modes come from the saved preferences first, so the user's last choice applies
                // to the new playlist.
                builder.shuffleMode = getShuffleModeOrDefault();
                builder.repeatMode = getRepeatModeOrDefault();
                builder.ownerClassName = getClass().getName();
                audioPlaylist = builder.build();

                // Installs the adapter on the first call and may start an auto-play track if the
                // service is already bound.
                refreshPlaylistList();
            }
        }

        // 设置音量默认值
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad container; onDelayedAdLoad repeats this call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take its colours from the toolbar theme rather than from a
        // swatch.
        applyToolbarColors(-1);
    }
    // onCreate结束

    private Playlist.RepeatMode getRepeatModeOrDefault() {
        // The stored preference wins; loadRepeatMode returns null only when getPrefs yields null,
        // and then the activity's playlist, the service and finally OFF are tried in that order.
        // Example: a stored "ONE_TRACK" gives ONE_TRACK even if the playlist says ALL_TRACKS.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (audioPlaylist != null) {
                mode = audioPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        // Follows the same order as getRepeatModeOrDefault: preference, then the activity's
        // playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (audioPlaylist != null)
                shuffleMode = audioPlaylist.shuffleMode;
            else
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as OFF; a stored name must match a RepeatMode constant, since
            // valueOf throws IllegalArgumentException for any other string.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL; the stored string must be a ShuffleMode constant
            // name for valueOf to succeed.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * A colour of -1 takes the primary colour of the toolbar theme as accent, leaving accentColor
     * unchanged if the theme attribute resolves to 0; any other value becomes the accent directly.
     * iconColor is then the theme's secondary colour with the accent passed as fallback, or the
     * accent itself without a theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int configResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (configResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, configResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        ImageView imageView;

        // Play, pause, previous, next, title and both times get the accent; the shuffle and repeat
        // indicators get iconColor, which updateShuffleIndicator and updateRepeatIndicator later
        // adjust per mode.
        iconColor = accentColor;
        int configResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (configResId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, configResId), accentColor);
        }

        imageView = (ImageView) findViewById(R.id.play);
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
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * The view is looked up on first use and cached; a layout without it makes the call a no-op.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total duration view.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * With a title, builds "title (artist, album, year)" using only the non-empty parts, then
     * appends a space and the URI for remote items; without a title the URI alone is used.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The text is
     * then wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            String trackUrl;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // Remote items get their address appended so shared text points to the stream or
                // file.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                text = trackTitle;
            } else {
                // Without a title, the URI stands in for it; if that is also empty the text stays
                // "" before formatting.
                trackUrl = item.uri;
                if ((trackUrl != null) && (trackUrl.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    private void setTrackTitleText(String title) {
        // statusText is updated even if the view is missing, so onSaveInstanceState still saves
        // the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * With a menu item, its action view is expanded as the spinner and nothing stays pending;
     * without one the request is remembered in progressPending until onCreateOptionsMenu runs.
     */
    private void startRefreshProgress() {
        boolean gotSpinner = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            gotSpinner = false;
        }
        progressPending = gotSpinner;
    }

    /**
     * Collapses the spinner if it exists and always clears the pending request, so a later menu
     * build does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private static boolean isExternalStorageMounted() {
        // Ringtone setting depends on this, as setRingtone refuses when the external storage state
        // is not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isNewHtml(String html) {
        // True for a non-null address that differs from lastBadHtml; while lastBadHtml is null,
        // any non-null address counts as new.
        return (html != null) && (!html.equals(lastBadHtml));
    }

    private boolean isCachedFileAvailable(String path) {
        // Needs a bound cache service, a non-empty path, and an existing file at the cache
        // service's path for it.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a playlist is loaded and isSamePlaylist matches it
        // with the service's playlist; controls and the service receiver act on the service only
        // in that case.
        return (this.audioService == null) ? false : (audioPlaylist == null) ? false : audioPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Forces the time back to visible so a stopped blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs the user's grant, checked with
        // Settings.System.canWrite; older versions need no grant.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;

    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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
     * Updates the activity's playlist, shuffling it when shuffle is turned on, then the service's
     * playlist, which is shuffled only when there is no local playlist or hasSameOrder reports its
     * order differs. The indicator is updated and the mode is committed under "PLAYLIST_MODE"
     * before any toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText) {
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                audioPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((audioPlaylist == null) || (!playlist.hasSameOrder(audioPlaylist)))) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleModeOrDefault reads the new mode right
                // after this call.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon tinted iconColor; SHUFFLE keeps the current drawable
     * and tints it with the accent; any other mode resets icon and tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        int colorId;

        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = iconColor;
                    break;
                case SHUFFLE:
                    colorId = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then the activity's playlist, the indicator and the
     * "REPEAT_MODE" preference, so the mode survives restarts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (audioPlaylist != null) {
            audioPlaylist.repeatMode = repeatMode;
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in iconColor, ONE_TRACK the repeat-one icon in the accent, and
     * ALL_TRACKS the repeat icon whose final tint is the accent applied after the switch; other
     * modes reset and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        int color;

        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Records the request first, since the permission callbacks only receive a request code.
     * Without storage permission it either explains the need in a dialog or asks at once, using
     * the ringtone type (1 to 3) as the request code; with permission it sets the ringtone now and
     * clears the pending request.
     */
    private void setMediaWithPermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale after an earlier refusal; the dialog's OK button
            // requests again, while Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio461428.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Translates this class's group ids into RingtoneManager types; any other value sets
            // nothing.
            switch (type) {
                case RINGTONE_TYPE_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_TYPE_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }

    }

    /**
     * Shows a dialog whose OK opens the system write-settings screen for this package with request
     * code 50; onActivityResult then checks the grant and continues with setMediaWithPermission.
     * Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackPosition) {
        pendingPermissionType = type;
        pendingTrackPosition = trackPosition;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.TorteTro"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons; its which argument tells OK from Cancel.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();

    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only while playing this activity's playlist; otherwise the play
        // button shows, so exactly one of the two is visible when both exist.
        boolean showPause = (playing) && (isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a loaded playlist, an item at a valid position,
     * not a live stream, and for the phone ringtone a device with telephony. Each failure shows a
     * long toast; success hands the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setRingtone(int trackPosition, int ringtoneType) {
        int errorTextId;
        if (isExternalStorageMounted()) {
            if (audioPlaylist != null) {
                AudioItem trackItem = null;
                if (audioPlaylist.isValidIndex(trackPosition)) {
                    trackItem = audioPlaylist.getItem(trackPosition);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        errorTextId = R.string.unable_to_set_live_stream;

                        Toast.makeText(this, this.getString(errorTextId, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        errorTextId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, errorTextId, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);

                        setRingtone.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", trackItem);
                        setRingtone.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER",
                                audioPlaylist.folder);
                        setRingtone.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtone);
                    }
                } else {
                    errorTextId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorTextId, Toast.LENGTH_LONG).show();
                }
            } else {
                errorTextId = R.string.error_no_playlist;
                Toast.makeText(this, errorTextId, Toast.LENGTH_LONG).show();
            }
        } else {
            errorTextId = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this, this.getString(errorTextId, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        // Defaults to true when no TelephonyManager is available; a phone type of PHONE_TYPE_NONE
        // means no telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;

        }
        return hasTelephony;
    }

    /**
     * Moves the playlist's current index, then checks that the adapter has an item there. With a
     * bound service it hands over the playlist, starts from position 0 with auto-resume off and
     * sends the play action with the track index.
     */
    private void playTrack(int trackPosition) {
        if (audioPlaylist != null) {
            audioPlaylist.setCurrentIndex(trackPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        AudioItem selectedItem;
        if (adapter != null) {
            trackItem = adapter.getItem(trackPosition);
        }
        selectedItem = trackItem;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(audioPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackPosition);
                // Sending the command with startService keeps playback running as a started
                // service, independent of the binding that onStop releases.
                startService(startIntent);
                // Dropping the cached title view makes the next updateSeekBar replace the title
                // with the service's now-playing text.
                trackTitleView = null;

                // If the connection was lost, binding again makes onServiceConnected call
                // updateSeekBar; otherwise the seek bar is refreshed here.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }

    }

    /**
     * Looks the seek bar up again each call. With the service playing this playlist it sets range,
     * position, times and title and starts the progress loop; otherwise it shows an idle state
     * with "0:00", the no_track title and a refreshed list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when the view is not cached, no status exists or
                    // it still shows no_track, so error text and broadcast titles are kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    // Position and duration are in milliseconds; -1 means the service has none and
                    // is shown as "0:00".
                    int millis = audioService.getCurrentPosition();
                    String timeText;
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        timeText = TimeFormatter.format(millis);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    millis = audioService.getDuration();
                    if (millis != -1)
                        timeText = TimeFormatter.format(millis);
                    else
                        timeText = "0:00";
                    setTotalTimeText(timeText);

                    // Starts the once-a-second progress loop only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags act; the service seeks only if it is playing this playlist,
                    // while the time text follows the thumb in any case.
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser)
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                    }

                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads the activity's own preferences, separate from the shuffle and repeat file used by
     * getPrefs; a missing key scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (audioPlaylist != null) {
                        // The playlist's player state and current index are stored together with
                        // the scroll index.
                        editor.putString("playerState", audioPlaylist.playerState.name());
                        editor.putInt("currentTrack", audioPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * Named preference file holding "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.TorteTro.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Sends the LOAD action with the playlist file and maximum age; the manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent getPlaylist = new Intent("com.TorteTro.Audio461428.PlaylistManager.action.LOAD", null, this, Audio461428_PlaylistManager.class);

        getPlaylist.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461428_playlist.json");
        getPlaylist.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(getPlaylist);
    }

    /**
     * Creates the adapter on first use, with this activity as both row-click and context-menu
     * listener, or gives the existing adapter the new playlist, then restores the scroll position.
     */
    private void refreshPlaylistList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, audioPlaylist, R.layout.audio_list_row_audio461428));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(audioPlaylist);

            }
        }

        restoreListPosition();

        // Auto-play needs both a playlist and a bound service. A queued track starts only if the
        // service is stopped, or paused on a different playlist, and is consumed either way.
        // Example: with the service playing another playlist nothing starts and autoPlayTrack
        // becomes -1.
        if ((audioPlaylist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isNewPlaylist = audioPlaylist.isSamePlaylist(audioService.getPlaylist()) == false;
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (isNewPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isNewPlaylist = audioPlaylist.isSamePlaylist(audioService.getPlaylist()) == false;
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (isNewPlaylist))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;

            return;
        }

    }

    private void expandPlaylist() {
        // The intent uses the application context and the EXPAND action, and the manager is asked
        // to save the result afterwards.
        Intent getPlaylist = new Intent("com.TorteTro.Audio461428.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461428_PlaylistManager.class);

        // A playlist with the same id and current modes is registered through the static setter
        // before the request, so the manager expands into it.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio461428/playlist_19";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.ownerClassName = getClass().getName();

        Audio461428_PlaylistManager.setCurrentPlaylist(builder.build());

        getPlaylist.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio461428_track_files);
        getPlaylist.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio461428_track_titles);
        getPlaylist.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio461428_track_descriptions);
        getPlaylist.putExtra(
                "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio461428_track_types);
        getPlaylist.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME",
                "Audio461428_playlist.json");

        getPlaylist.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(getPlaylist);
        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshProgress();
    }

    /**
     * The intent only names the file, so the playlist itself is passed through the manager's
     * static setter before the SAVE request.
     */
    private void savePlaylist() {
        Intent savePlaylist = new Intent("com.TorteTro.Audio461428.PlaylistManager.action.SAVE", null, this, Audio461428_PlaylistManager.class);
        savePlaylist.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461428_playlist.json");

        Audio461428_PlaylistManager.setCurrentPlaylist(audioPlaylist);
        startService(savePlaylist);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant is now present and a request is pending, the ringtone flow continues with the
     * storage check; otherwise the pending request is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingTrackPosition != -1)) {
                        setMediaWithPermission(pendingPermissionType, pendingTrackPosition);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes each control by view id; views without a matching id are ignored.
     */
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent intent;
            if (viewId == R.id.play) {
                // Play hands the playlist to the service and starts its current index, or 0
                // without a playlist, with start position 0.
                if (this.audioService != null) {
                    audioService.setPlaylist(audioPlaylist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.TorteTro.extra.TRACK_INDEX", audioPlaylist != null ? audioPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    // Logs a Play event for this screen to analytics.
                    Analytics.logEvent("Audio", "Play", "Audio461428");
                }


            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }


            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }


            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, previous and next are forwarded to it;
                // otherwise only the local selection moves and the list is redrawn, and with no
                // playlist a toast reports the error.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }

                if (audioPlaylist != null) {
                    audioPlaylist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();


            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }

                if (audioPlaylist != null) {
                    audioPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                Playlist.RepeatMode mode = getRepeatModeOrDefault();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

            }
        }
    }

    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position even if the process is killed while in
        // the background.
        saveListPosition();

        retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refilled from the saved trackInfo fields; dialog 3 starts a fresh info fetch
        // each time it is prepared.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional field shows its heading, divider line and text only when the value
                // is non-empty, and hides all three otherwise.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    View trackInfoLayout = this.trackInfoView;
                    TextView textView = (TextView) trackInfoLayout.findViewById(R.id.title_text);
                    if (textView != null) {
                        String dialogTitle = trackInfoTitle;
                        if (dialogTitle != null && dialogTitle.length() > 0) {
                            textView.setText(dialogTitle);
                        } else {
                            // An empty title falls back to the track_has_no_title string.
                            int textId = R.string.track_has_no_title;
                            textView.setText(this.getString(textId));
                        }
                    }
                    View artistHeading = trackInfoLayout.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoLayout.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoLayout.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoLayout.findViewById(R.id.album_heading);
                    View albumLine = trackInfoLayout.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoLayout.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoLayout.findViewById(R.id.year_heading);
                    View yearLine = trackInfoLayout.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoLayout.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoLayout.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoLayout.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoLayout.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoLayout.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoLayout.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoLayout.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoLayout.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved offset is applied in a posted runnable so the scroll
                                // happens after the dialog lays out the new text.
                                scrollView.post(new Runnable() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case 3:
                // Live streams fetch metadata only when isNewHtml accepts the address, otherwise
                // they show empty info. Assets read tags from an asset file descriptor, and any
                // other item uses a stream tag task. Each path ends in showTrackInfo.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            this.trackInfoItem = item;
                            TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            TrackLoader loader = new TrackLoader(metadataListener);
                            this.trackInfoTask = loader;
                            // The task and its item are stored first, so cancel and
                            // onSaveInstanceState can reach a fetch that is still running.
                            loader.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    this.trackInfoItem = item;

                    TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                        public void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        this.trackInfoTask = assetTask;

                        try {
                            String url = item.uri;
                            String folder = this.audioPlaylist != null ? this.audioPlaylist.folder
                                    : "Audio461428/playlist_19";
                            // Asset paths are relative to the playlist folder. Folder "sounds"
                            // with URL "rain.mp3" gives "sounds/rain.mp3", while a null or empty
                            // folder gives "rain.mp3". Before audioPlaylist loads, its key is used.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            return;
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the fetch state is cleared and
                            // empty info is shown from a posted runnable, so dialog 3 is not
                            // removed while it is still being prepared.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamTask = new StreamInfoTask(tagListener);
                    this.trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }
                // With no item, as after a recreation that saved none, dialog 3 is removed from a
                // posted runnable instead of waiting forever.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        public final void run() {
                            Audio461428.this.removeDialog(3);
                        }
                    });
                }
                break;
            default:
        }
    }

    /**
     * Gives "audio_event" from the lower-cased type name.
     */
    private static String getEventName() {
        String type = "Audio".toLowerCase();
        return type + "_event";
    }

    /**
     * Clears the fetch state at once, then on the main thread removes dialog 3, fills the
     * trackInfo fields and shows dialog 2. For a live stream with real info, the title gains the
     * current song after two blank lines and a status block is built; otherwise the tag title is
     * used, falling back to the item title.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Live streams never take tags from the info object, so their artist, album
                    // and year come from the empty instance.
                    TrackInfo2 tags = ((info != null) && !item.type.isLiveStream()) ? info : TrackInfo2.empty();
                    if (item.type.isLiveStream() && (info != null) && (info != TrackInfo2.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = (item.title + newLine + newLine + info.getSongTitle());
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuffer sb = new StringBuffer();
                        // A non-zero status shows the online text, zero the offline text; the
                        // block then lists current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        int resId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        sb.append(getString(resId));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)}));
                        shoutcast = sb.toString();
                    } else {
                        trackInfoTitle = (tags.getSongTitle().length() > 0) ? tags.getSongTitle() : item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from a file's metadata; they are blank for live
                    // streams, so dialog 2 hides those rows.
                    trackInfoArtist = tags.artist;
                    trackInfoAlbum = tags.album;
                    trackInfoYear = tags.year;
                    trackInfoDescription = (item.description);

                    // Scroll offset is reset so the new description starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Brings the cache state of every playlist item in line with the cached files and the player.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the activity's playlist
         * and services through it.
         */
        Audio461428 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread, looping until the playlist ends or the task is
            // cancelled. With the service bound it also re-queues queued downloads when online,
            // stops PLAYING or STREAMING states on other items, and sets the current item to
            // STREAMING, PLAYING or PAUSED. The result reports whether any entry changed.
            Playlist playlist = activity.audioPlaylist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = NetworkState.canUseCache();
                boolean online = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // Off the current playlist, the current item is the empty item, so no row
                    // matches it and any playing state is set to STOPPED.
                    boolean isCurrentPlaylist = activity.audioPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.audioPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.audioPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only while storage is usable with the
                                    // cached file present. Otherwise it is cleared.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are handed to the download queue again only while
                                // online, and only for downloadable, non-live items.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flags are reconciled; playback
                    // states are left as they are.
                    int count = activity.audioPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.audioPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.audioPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        /**
         * Runs on the UI thread after background processing has been cancelled. The
         * default implementation does nothing.
         */
        @Override
        protected final void onCancelled() {}

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The boolean from doInBackground; the list is redrawn only when something changed and
            // the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled()) {
                if (changed && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }

    /**
     * SetRingtoneReceiver
     *
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.TorteTro.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * AudioServiceReceiver
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        /**
         * onReceive
         */
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another screen's playback does not change these controls.
            String trackTitle;
            int progress;
            String state;

            String broadcast = intent.getAction();

            if (isPlayingCurrentPlaylist() == false) {
                return;
            }

            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(broadcast)) {
                state = intent.getStringExtra("com.TorteTro.extra.STATE");
                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlayerState constant for valueOf.
                // Stopped resets the controls, Preparing shows the new title with a reset bar,
                // Playing runs updateSeekBar to restart the progress loop, and Paused shows play
                // and starts the blink.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // After a stop the title is cleared unless it already shows no_track.
                        if (statusText != null) {
                            String noTrackText = getString(R.string.no_track);
                            if (statusText.equals(noTrackText) == false) {
                                setTrackTitleText("");
                            }
                        }

                        break;

                    case Preparing:
                        if (audioService != null) {
                            trackTitle = audioService.getNowPlayingText();
                            setTrackTitleText(trackTitle);
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                }

                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.TorteTro.broadcast.POSITION_CHANGED" .equals(broadcast)) {
                if (seekBar != null) {
                    // The seek position extra is in milliseconds and defaults to 0.
                    progress = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED" .equals(broadcast)) {
                // Empty text becomes no_track; non-empty text arriving while the service is
                // stopped and the title does not already show no_track becomes an empty title
                // instead.
                trackTitle = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState playerState = audioService.getState();
                        if (playerState != null) {
                            boolean isStopped = playerState == AudioService.PlayerState.Stopped;
                            if (isStopped) {
                                if (statusText != null) {
                                    String noTrackText = getString(R.string.no_track);
                                    if (statusText.equals(noTrackText) == false) {
                                        trackTitle = "";
                                    }
                                }
                            }
                        }
                    }
                }
                setTrackTitleText(trackTitle);
            } else if ("com.TorteTro.broadcast.ERROR" .equals(broadcast)) {
                // Service errors replace the track title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        /**
         * onReceive
         */
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * PlaylistManagerReceiver for PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        /**
         * Hands the given playlist to the audio service, keeping the service's current track selected.
         */
        private void setupPlaylistFromService(final Playlist playlist) {
            // If the service's playlist is equal to the activity's, the index is kept as is.
            // Otherwise a different playlist makes this return without handing anything over; for
            // the same playlist, the service's current index is kept if it still points at the
            // service's current item, else the item is found in the new list by identity, then by
            // URI.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.logState();
                    if (!servicePlaylist.isEqualTo(audioPlaylist)) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        // Example: the service's index is 3 but its playing item now sits at
                        // position 5 of the reloaded list, so indexOf gives 5 and the new playlist
                        // selects 5.
                        if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = playlist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }

                        if (playlist.isValidIndex(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    }
                    // The new playlist takes the service's player state before being handed over
                    // with start position 0.
                    playlist.playerState = audioService.getState();
                }

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }

        /**
         * onReceive
         */
        public void onReceive(Context context, final Intent intent) {

            // LOADED and EXPANDED install the manager's playlist; NOT_LOADED starts an expansion;
            // ERROR stops the spinner for ERROR_EXPANDING only.
            String broadcast = intent.getAction();
            if ("com.TorteTro.Audio461428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast))

            {
                // Worked out before audioPlaylist is replaced, so it compares against the playlist
                // the screen showed before; a service without a playlist counts as the same.
                boolean isPlayingSamePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(audioPlaylist));
                // The modes are read before replacement, so the stored preferences, or the
                // previous playlist, override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode =
                        getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode
                        = getShuffleModeOrDefault();

                Playlist serviceReceiver = Audio461428_PlaylistManager.getCurrentPlaylist();

                if (serviceReceiver != null) {
                    audioPlaylist = serviceReceiver;

                    audioPlaylist.repeatMode = repeatMode;
                    audioPlaylist.shuffleMode = shuffleMode;

                    setupPlaylistFromService(audioPlaylist);

                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());


                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();
                    if (isPlayingSamePlaylist) {
                        audioService.setPlaylist(audioPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused service on this playlist restarts the blinking time, since the
                    // rebuilt views start visible.
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        AudioService.PlayerState playerState = audioService.getState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }

                }
            } else if ("com.TorteTro.Audio461428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast))

            {
                expandPlaylist();
            } else if ("com.TorteTro.Audio461428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast))

            {
                // Same steps as PLAYLIST_LOADED, without saving, since expandPlaylist asked the
                // manager to save after expanding; the spinner is stopped even if no playlist was
                // returned.
                boolean isPlayingSamePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(audioPlaylist));
                Playlist.RepeatMode repeatMode =
                        getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode
                        = getShuffleModeOrDefault();

                Playlist serviceReceiver = Audio461428_PlaylistManager.getCurrentPlaylist();

                if (serviceReceiver != null) {
                    audioPlaylist = serviceReceiver;

                    audioPlaylist.repeatMode = repeatMode;
                    audioPlaylist.shuffleMode = shuffleMode;

                    setupPlaylistFromService(audioPlaylist);

                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());


                    if (isPlayingSamePlaylist) {
                        audioService.setPlaylist(audioPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.TorteTro.Audio461428.PlaylistManager.broadcast.ERROR".equals(broadcast))

            {
                // This local name hides the statusText field; the extra must name a PlaylistStatus
                // constant for valueOf.
                String statusText = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * getActivityTitleForAnalytics
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461428_activity_title);
    }

    /**
     * getActivityTypeForAnalytics
     */
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * getHandleCustomWindowColor
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * getParentClassNamesArray
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * isDetailActivity
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * isParentReachable
     */
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * isToolbarEnabled
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Group ids select the action, and item ids carry the playlist position, as set in
     * onCreateTrackContextMenu. Ringtone groups first need write-settings permission, then storage
     * permission. Handled groups return true even when their allowed flag is off, so the item is
     * consumed without any effect.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {

        // Uses the same group and item layout that onCreateTrackContextMenu builds, where each
        // item id is the playlist position.
        int itemId = menuItem.getItemId();

        // Item ids carry the playlist position; an id of -1 goes to the superclass.
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm follow one pattern: with write-settings access go
            // straight to the storage permission step, otherwise ask for write settings first.
            case RINGTONE_TYPE_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(RINGTONE_TYPE_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, itemId);
                    }
                }
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(RINGTONE_TYPE_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, itemId);
                    }
                }
                break;

            case RINGTONE_TYPE_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(RINGTONE_TYPE_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, itemId);
                    }
                }
                break;

            case SHARE_CONTEXT_ACTION:

                if (shareAllowed) {
                    if (this.audioPlaylist != null) {
                        String nowPlayingText;
                        // Shares getNowPlayingText for the selected row; an empty text falls back
                        // to listening_to with the app name.
                        AudioItem item = audioPlaylist.getItem(itemId);
                        if (item != null) {
                            nowPlayingText = getNowPlayingText(item);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, appNameId)});
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            startActivity(shareIntent);
                        } else {
                            int errorResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int errorResId = R.string.error_no_playlist;
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case TRACK_INFO_ACTION:
                if (audioPlaylist != null) {
                    AudioItem trackItem = audioPlaylist.getItem(itemId);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            case PLAY_AFTER_DOWNLOAD_ACTION:
                if (audioPlaylist != null) {
                    AudioItem trackItem = audioPlaylist.getItem(itemId);
                    if (trackItem != null) {
                        // Only downloadable, non-live items can be downloaded for playback.
                        boolean okToCache = trackItem.isDownloadable()
                                && !trackItem.type.isLiveStream();
                        if (okToCache) {
                            // Each PendingIntent gets its own request code from IdGenerator, so a
                            // new one does not match and replace an earlier pending play or load
                            // intent.
                            int requestCode = IdGenerator.next();

                            Playlist playlistToPlay = audioPlaylist;

                            String title = trackItem.title;

                            // The play intent carries track index, playlist id, manager action
                            // prefix and non-empty title, plus a PendingIntent that reloads the
                            // playlist file, so whoever fires it can rebuild the playlist.
                            Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                            if (playlistToPlay != null) {
                                playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID",
                                        playlistToPlay.id);
                            }
                            String playlistManagerPrefix = Audio461428_PlaylistManager.getActionPrefix();

                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                                    playlistManagerPrefix);
                            if (title != null) {
                                if (title.isEmpty() == false) {

                                    playIntent.putExtra("com.TorteTro.extra.TITLE",
                                            title);
                                }
                            }
                            Intent loadPlaylist = Audio461428_PlaylistManager.createLoadIntent(this, "Audio461428_playlist.json");

                            int processId = IdGenerator.next();
                            PendingIntent pendingPlaylist = PendingIntent.getService(this,
                                    processId, loadPlaylist, 0);
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT", pendingPlaylist);

                            PendingIntent autoPlayIntent
                                    = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);

                            // With the cache service bound, the download is started on it with the
                            // auto-play intent; otherwise the same request goes out as a DOWNLOAD
                            // intent to the cache service.
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri,
                                            false, true,
                                            autoPlayIntent);
                                } else {

                                    Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.TorteTro.extra.FROM_URI",
                                            trackItem.uri);

                                    downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);

                                    downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio461428");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                }
                break;

            case QUEUE_DOWNLOAD_ACTION:
                if (audioPlaylist != null) {
                    AudioItem trackItem = audioPlaylist.getItem(itemId);
                    if (trackItem != null) {
                        boolean okToCache = trackItem.isDownloadable()
                                && !trackItem.type.isLiveStream();
                        if (okToCache) {
                            // Queued downloads go straight to the bound cache service, or as a
                            // DOWNLOAD intent with auto-play off when it is not bound.
                            if (cacheService != null) {
                                cacheService.queueDownload(trackItem.uri);
                            } else {

                                Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", trackItem.uri);

                                downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_ACTION:
                // Cancelling needs the bound cache service; without it the item is left alone.
                if (audioPlaylist != null && cacheService != null) {
                    AudioItem trackItem = audioPlaylist.getItem(itemId);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case PLAY_BUTTON_ACTION:
            case PLAY_ACTION:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio461428");
                break;

            case PAUSE_BUTTON_ACTION:
                // Pause and stop act only when the row is the current index of the playlist the
                // service is playing.
                if (audioService != null && audioPlaylist != null) {
                    boolean isSelectable = audioPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && audioPlaylist.isCurrentIndex(itemId);
                    if (isSelectable) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case STOP_BUTTON_ACTION:

                if (audioService != null && audioPlaylist != null) {
                    boolean isSelectable = audioPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && audioPlaylist.isCurrentIndex(itemId);
                    if (isSelectable) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case RESET_POSITION_ACTION: {
                boolean updateList = false;
                // The current row of the playing playlist is sought to 0 and its cached size
                // reset; another row only has its size reset, and only with the cache service
                // bound.
                if ((audioService != null) && (audioPlaylist != null)) {
                    boolean isSelectable = audioPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && audioPlaylist.isCurrentIndex(itemId);
                    if (isSelectable) {

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(audioPlaylist.getUri(itemId), 0);
                        }
                        updateList = true;

                    } else if (cacheService != null) {
                        cacheService.setSize(audioPlaylist.getUri(itemId), 0);
                        updateList = true;
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case UNDOWNLOAD_ACTION: {
                if (audioPlaylist != null) {
                    AudioItem trackItem = audioPlaylist.getItem(itemId);
                    if (trackItem != null) {
                        // Without a bound cache service, deletion is requested through a DELETE
                        // intent to it.
                        if (cacheService == null) {

                            Intent deleteIntent = new Intent("com.TorteTro.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.TorteTro.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteFromCache(trackItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar with an icon when showShareAction is set and
        // removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
        // The refresh item is kept only when needRefreshAction is true; a spinner asked for before
        // the menu existed is started now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the track info view; OK and back both clear showingTrackInfo so it is
            // not restored after recreation.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog whose cancel stops the running
                // fetch and removes the dialog, so the next showDialog(3) builds and prepares it
                // again.
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                String loadingText = getString(R.string.getting_track_info);
                progressDialog.setMessage(loadingText);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        TrackInfoTask task = trackInfoTask;
                        if (task != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);

                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);

                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a loaded playlist; without one the item passes
                // to the superclass.
                if (audioPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (audioPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (audioPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position, restarts the playlist expansion with its spinner and logs
            // a Refresh event.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio461428");
                handled = true;
                break;

            case R.id.share:

                // Prefers the service's now-playing text, wrapped in listening_to unless it is
                // empty or no_track, plus the URI of a remote track. Without a track it uses the
                // playlist's current item, and when still empty it names the app.
                String nowPlaying = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && (trackTitle.equals(getString(R.string.no_track)) == false)) {
                        nowPlaying = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && (currentTrack.isRemote())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentTrack.uri;
                    }
                } else if ((audioPlaylist != null) && (audioPlaylist.getCurrentIndex() != -1)) {

                    AudioItem currentItem = audioPlaylist.getCurrentItem();
                    nowPlaying = getNowPlayingText(currentItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, appNameId)});
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, as for a row no longer in the adapter, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio461428");
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Item ids are set to the row position so onContextItemSelected can find the track; group
        // ids select the action.
        if (audioPlaylist != null) {
            if (audioPlaylist.isValidIndex(position)) {
                AudioItem item = audioPlaylist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(TRACK_INFO_ACTION, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    int audioTitle = R.string.audio_context_menu_title;
                    menu.setHeaderTitle(audioTitle);
                }

                // The phone ringtone entry appears only on devices with telephony, matching the
                // refusal in setRingtone.
                if ((ringtoneAllowed) && hasTelephony()) {
                    menu.add(RINGTONE_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(RINGTONE_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(RINGTONE_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(SHARE_CONTEXT_ACTION, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    protected void onDestroy() {

        // A running fetch is cancelled so its result cannot try to show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Clearing the service reference makes later callbacks see no service.
        audioService = null;
        super.onDestroy();


    }

    @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem;
        MenuItem submenuItem;

        // Marks the submenu entry that matches the current shuffle mode, and likewise for repeat,
        // each time the menu opens.
        modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                int checkId = R.id.shuffle_mode_off;

                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    checkId = R.id.shuffle_mode_on;
                }
                submenuItem = modeMenu.findItem(checkId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }

        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                int checkId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                    default:
                }
                submenuItem = modeMenu.findItem(checkId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the ringtone group ids passed by setMediaWithPermission; a grant sets
     * the pending track, a refusal does nothing, and the pending request is cleared in every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case RINGTONE_TYPE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status expands again, a
        // SAVED one reloads with the one-day age of 86400000 ms, and other statuses change
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio461428_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylistWithMaxAge(maxAge);
            }

        }


    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys here must match those read in onCreate, including "LastBad7Html", or the values
        // are lost on recreation.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The description's scroll offset is read from the live view so dialog 2 reopens at the
        // same place.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View trackInfoLayout = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoLayout != null) {
                trackInfoScrollY = trackInfoLayout.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    public void onStart() {
        super.onStart();

        // Player type is read again each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither connected nor already binding; the START action carries player
        // type 0.
        if ((serviceConnected == false) && (!serviceBinding)) {
            serviceBinding = true;
            Intent startIntent = new Intent(
                    "com.TorteTro.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }


        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
            filter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            filter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            filter.addAction("com.TorteTro.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }


        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TorteTro.Audio461428.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TorteTro.Audio461428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            // PLAYLIST_SAVED is included in the filter along with the other manager broadcasts.
            filter.addAction("com.TorteTro.Audio461428.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TorteTro.Audio461428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TorteTro.Audio461428.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }


        // Shows the idle state until onServiceConnected fills in the playback state.
        updateSeekBar();

    }

    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding, since
        // that work will write the file itself.
        if (playlistExpandable) {

            if (!Audio461428_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens only if the connection was made; a bind still pending leaves
        // serviceBinding true.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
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

        // Dropping the cached views also ends a pending progressUpdater run, since it returns
        // without re-posting once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Stopping here clears progressPending, so a rebuilt menu does not show the spinner again.
        stopRefreshProgress();
    }

    protected void onUserLeaveHint() {

    }

    protected void onToolbarSwatchReady(int color, int mutedColor) {
        // -1 means the swatch has no colour; the controls background then stays as it is, while
        // the muted colour still goes to applyToolbarColors.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(mutedColor);
    }

    protected void setContentView() {
        // The superclass calls this to set the screen layout, which provides the music_controls
        // stub and the recycler used in onCreate.
        setContentView(R.layout.audio_main);
    }

    // Context menu group ids
    static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * The three ringtone ids also serve as permission request codes in setMediaWithPermission and
     * onRequestPermissionsResult.
     */
    static final int RINGTONE_TYPE_NOTIFICATION = 2;
    static final int RINGTONE_TYPE_ALARM = 3;
    /**
     * The remaining ids select onContextItemSelected branches; their values must stay distinct
     * from the ringtone ids.
     */
    private static final int SHARE_CONTEXT_ACTION = 4;
    private static final int TRACK_INFO_ACTION = 6;
    private static final int PLAY_AFTER_DOWNLOAD_ACTION = 11;
    private static final int QUEUE_DOWNLOAD_ACTION = 12;
    private static final int CANCEL_DOWNLOAD_ACTION = 13;
    private static final int PLAY_BUTTON_ACTION = 14;
    private static final int PLAY_ACTION = 15;
    private static final int PAUSE_BUTTON_ACTION = 16;
    private static final int STOP_BUTTON_ACTION = 17;
    private static final int RESET_POSITION_ACTION = 18;
    private static final int UNDOWNLOAD_ACTION = 19;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // onServiceConnected
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service in its serviceRef; once connected the seek bar is
            // refreshed and a paused service on this playlist restarts the blink.
            audioService = ((AudioService) (((ServiceBinder) binder).serviceRef.get()));
            serviceConnected = true;
            updateSeekBar();

            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                AudioService.PlayerState playerState = audioService.getState();
                if (playerState == AudioService.PlayerState.Paused) {
                    if (blinkHelper != null)
                        blinkHelper.start();
                }
            }

            // A service with no playlist, or an empty one, gets the activity's playlist; if it
            // already holds the same playlist, the activity adopts the service's object so both
            // share one index and state.
            if ((audioPlaylist != null) && (audioService != null)) {

                Playlist playlist = audioService.getPlaylist();
                if ((playlist == null) || (playlist.size() == 0)) {
                    audioService.setPlaylist(audioPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (audioPlaylist.isSamePlaylist(playlist)) {
                    audioPlaylist = playlist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }


                // Unlike refreshPlaylistList, a queued track here starts whatever the service is
                // doing, and both auto-play requests are cleared.
                if (autoPlayTrack >= 0) {
                    Audio461428.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // Indicators are refreshed because the service can now supply the modes when no
            // preference or playlist does.
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());


        }

        // onServiceDisconnected
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // onServiceConnected
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The shared cache "audio_cache.dat" is selected first, then "Audio461428_cache.dat"
            // is merged into it and deleted, so the merge targets the selected cache.
            cacheService = ((AudioCacheService) (((ServiceBinder) binder).serviceRef.get()));
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio461428_cache.dat");
        }

        // onServiceDisconnected
        public final void onServiceDisconnected(ComponentName name) {
            // On disconnect the bound flag and cacheReceiver are cleared, while cacheService keeps
            // its reference.
            cacheServiceBound = false;
            Audio461428.this.cacheReceiver = null;
        }
    };

}
