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
 * Acts as its own click listener for the control bar buttons and as the adapter's context-menu and
 * track-click listener, so onClick, onCreateTrackContextMenu and onTrackClick all land in this
 * class.
 */
public class Audio461431 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.TrackClickListener {
    /**
     * -1 means not resolved yet. onCreate replaces it with AppInfo.getAppNameId, and it is used when
     * formatting the app name for sharing.
     */
    int appNameId = -1;
    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    /**
     * Kept as a field because saveListPosition and restoreListPosition read and set the scroll
     * position through it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's working playlist. onServiceConnected replaces it with the service's own
     * instance when the two are the same playlist, and the manager's result replaces it on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED. It stays null until one of those or the synchronous
     * build in onCreate runs.
     */
    private Playlist playlist;
    private AudioCacheApi adapterRef;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When true, the next refreshList or service connection that finds a playlist and a service
     * starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Held only while needRefreshAction keeps the refresh item in the menu; showRefreshItem and
     * hideRefreshItem expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress is requested before the options menu exists, so onCreateOptionsMenu can
     * expand the refresh item once it is created; also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the manager service; it
     * gates the load in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheSyncTask cacheSyncTask;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Last primary color from onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarColor;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. This keeps onStart and playTrack from binding twice while a
     * connection is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu; onCreateTrackContextMenu adds an entry only when its
     * flag is set, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the action bar.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText and compared with the no_track string to decide whether the title may be
     * overwritten or blanked.
     */
    private String statusText;
    /**
     * Phase of the blinking current-time label; each blink tick shows or hides the label according
     * to this flag and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * Tracks the cache service connection; it is cleared along with adapterRef when that
     * connection drops.
     */
    private boolean cacheBound;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * -1 means no ringtone request is pending. Otherwise it holds 1 (ringtone), 2 (notification)
     * or 3 (alarm), and permRequestType holds the track index, so the request survives the
     * permission dialog and the system settings screen.
     */
    private int permRequestCode = -1;
    private LocalBroadcastManager localBroadcastManager;
    private int permRequestType = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Track-info dialog state. These fields are filled by fillStreamTrackInfo, read by
     * onPrepareDialog, and written to and restored from the instance state bundle, so the dialog
     * can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog is fetching. onPrepareDialog starts a lookup only when
     * this is set. It is saved as GettingTrackInfo, so a lookup interrupted by recreation starts
     * again.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, if any. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose status lookup returned nothing; onPrepareDialog skips the
     * network lookup for that uri. Declared volatile, so a write from any thread is visible to the
     * next read. It is also saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Blinks the current-time label while the player is paused. Starting with blinkVisible false,
     * the first tick hides the label, the next shows it, and so on. hideBlink stops the timer and
     * forces the label visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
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
     * Polls the service position and draws it on the seek bar. It re-posts itself one second later
     * only while the service reports playing, so a pause or stop ends the loop. A position of -1
     * is passed to the bar as is and shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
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
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the last service after onStop unbinds.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none. Whichever of onServiceConnected or
     * refreshList first sees it with a playlist and a service plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. If serviceRef yields null,
            // audioService stays null and the null checks below skip every step that needs it.
            ServiceBinder castBinder = (ServiceBinder) binder;
            audioService = (AudioService) castBinder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // If the service is paused on this playlist, the time label resumes blinking, as it
            // would after a Paused broadcast.
            boolean isPlayingAudio = isPlayingThisPlaylist();
            if (audioService != null) {
                if (isPlayingAudio) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            // Reconciles the two playlists. A service with no playlist or an empty one receives
            // the activity's. If the service holds the same playlist, the activity adopts the
            // service's instance, so its current index and player state match what is playing, and
            // the adapter is pointed at it. A service playing some other playlist is left
            // untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                // An auto-play request from the intent takes precedence over refreshPending, and
                // both are cleared so the start happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn now that the service's modes can be read as a fallback to
            // the saved ones.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it selects the shared audio_cache.dat first and
     * then passes the activity-specific cache file to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder castBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) castBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio461431_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The bound flag and adapterRef are both dropped with the connection.
            cacheBound = false;
            adapterRef = null;
        }
    };

    /**
     * Builds the share text for one item. A titled item gives the title plus whichever of artist,
     * album and year exist, in parentheses: title "Song", artist "A", no album and year "1999"
     * give "Song (A, 1999)". A remote item then gets a space and its uri. An untitled item uses
     * its uri alone. A null item or an empty uri gives an empty argument. The result always goes
     * through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String msg = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // Commas separate only the parts that exist, so album and year alone give "Album,
                // 1999" and year alone gives "1999".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                // title is non-empty in this branch, so a space always separates it from the uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                msg = title;
            } else {
                String path = item.uri;

                if ((path != null) && (path.length() > 0)) {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * Second step of setting a ringtone, reached once write-settings access is held. The pending
     * request is stored in the fields first, because when storage access is missing the result
     * arrives later in onRequestPermissionsResult, which reads the track index from
     * permRequestType. With access already granted, the request code is mapped to a
     * RingtoneManager type and setRingtone runs at once.
     */
    private void requestStorageAndSet(int requestCode, int itemIndex) {
        permRequestCode = requestCode;
        permRequestType = itemIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the request is made only after the user accepts
            // the explanation dialog; declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, which equals requestCode, so
                                        // onRequestPermissionsResult sees 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio461431.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permRequestCode);
                                        break;
                                    default:
                                        permRequestCode = -1;
                                        permRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permRequestCode = -1;
                                permRequestType = -1;
                            }
                        });
                return;
            }
            // No rationale is needed, so the system dialog is shown directly and the answer comes
            // back through onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Codes 1, 2 and 3 match the context menu group ids for ringtone, notification and alarm.
        // Any other code does nothing here but still clears the pending state below.
        switch (requestCode) {
            case 1: // Ringtone
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // Notification
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // Alarm
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permRequestCode = -1;
        permRequestType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, which adopts the result or falls back to expandPlaylist. onCreate
     * passes 0 when a track-info dialog is being restored and one day (86400000) otherwise.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent intent = new Intent("com.TorteTro.Audio461431.PlaylistManager.action.LOAD", null, this,
                Audio461431_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461431_playlist.json");
        intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the dialog fields. For a live stream with server status info, the title becomes the
     * item title, a blank line, then the server title, for example "Radio" + sep + sep + "Song",
     * and artist, album and year are cleared so those sections are hidden. Any other item takes
     * its file metadata: the title read from the file (else the item title), artist, album and
     * year. Without info, the title is the item title and there is no status block.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // For a live stream, or when info is null, tags is TrackInfo2.empty(), so artist, album
        // and year are taken from that empty info rather than from the server status.
        TrackInfo2 tags = (info != null && !item.type.isLiveStream()) ? info : TrackInfo2.empty();

        // The comparison with TrackInfo2.empty() is by reference, and the failure paths in
        // onPrepareDialog pass that very instance. A live stream without status therefore falls to
        // the else branch and shows its item title with no status block.
        if (item.type.isLiveStream() && info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // The status block has five lines joined by the platform line separator: online or
            // offline (a nonzero status means online), current and unique listeners, peak
            // listeners, maximum listeners, then bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = tags.getSongTitle().length() > 0 ? tags.getSongTitle() : item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = tags.artist;
        trackInfoAlbum = tags.album;
        trackInfoYear = tags.year;
        trackInfoDescription = item.description;
    }

    /**
     * Called from task listeners and from failure paths. infoTask and pendingItem are cleared at
     * once, so a recreation after this point does not restart the lookup. The dialog work is
     * posted to the main-thread handler: the progress dialog 3 is removed before the info dialog 2
     * is shown, and the scroll position is reset to the top for the new content.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: the accent color when sequential, the primary color when
     * shuffling. The icon is the same in every branch that sets one.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode in four places: the activity's playlist, the service's playlist, the
     * indicator and the saved preference. The service's copy is shuffled only when hasSameOrder
     * reports that it differs from the local order, or when there is no local playlist. A
     * non-empty msg is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist;

        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getModePreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored by enum name and read back with valueOf in getSavedShuffleMode; commit
                // writes to disk before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Picks the icon and tint for the repeat mode: OFF uses the plain repeat icon in the accent
     * color, ONE_TRACK the repeat-one icon in the primary color, and ALL_TRACKS the plain icon in
     * the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service, the local playlist, the indicator and the
     * REPEAT_MODE preference all receive the new mode, and a non-empty msg is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getModePreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; dismissing
     * with back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button replaces play only when the service is playing and its playlist is this
        // one; a service playing another playlist leaves play visible here. The buttons are looked
        // up lazily if onCreate did not find them.
        boolean showPause = playing && isPlayingThisPlaylist();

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
     * True for a non-null uri other than the last one whose status lookup came back empty.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of setting a ringtone on API 23 and later without write-settings access. After
     * the user confirms, the system settings page for this package opens with request code 50, and
     * onActivityResult then resumes with the stored code and track index. Declining or cancelling
     * clears them.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        permRequestCode = requestCode;
        permRequestType = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.TorteTro"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permRequestCode = -1;
                                permRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permRequestCode = -1;
                        permRequestType = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service without losing the track it is on. If the
     * service holds a playlist that is neither equal to the activity's current one nor the same
     * playlist as the new one, nothing changes. Otherwise the service's current index is reused
     * when it still points at the playing item; if not, that item is looked up in the new
     * playlist, first by item and then by uri. For example, a playing item found at index 2 makes
     * index 2 current.
     */
    private void setPlaylistInService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.logState();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = svcPlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();

                        if (nowPlaying != null) {
                            trackIndex = newPlaylist.indexOf(nowPlaying);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Runs whenever the service has a playlist, so the new playlist carries the
                // service's current player state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist; startPosition is reset to 0, as at
            // the other points that hand a playlist to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text.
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
     * Sets primaryColor and accentColor and tints the control bar. -1 means no color was supplied:
     * the primary color is then read from the toolbar theme, and if that theme attribute is
     * missing the previous primaryColor stays. The accent starts equal to the primary and is
     * replaced by the theme's secondary color when the toolbar theme exists. Play, pause, prev,
     * next, the title and both time labels take the primary color; shuffle and repeat take the
     * accent.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * The checks run in order: mounted external storage, a playlist, a valid track index with an
     * item, a non-stream item, and, for the ringtone type only, phone service. The first failure
     * shows a long toast and stops. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type; its outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone is refused where hasPhoneService is false; notification and alarm
                    // sounds skip this check.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track. The local playlist's cursor moves and the item is fetched through the
     * adapter; if both it and a service exist, the service gets this playlist and a play intent
     * for the index. Without an adapter item or a service, nothing is sent. startService keeps the
     * service running independently of the binding. trackTitleView is cleared so that
     * updateSeekBar finds it again and, since it is null, refreshes the now-playing title.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // If the connection is not up, the play intent is also used to bind, and updateSeekBar
            // then runs from onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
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
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws, and the
     * callers only pass the three types handled here.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private void setTrackTitle(String text) {
        // statusText is set first, so the text survives for onSaveInstanceState even when the view
        // has not been found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The playlist handed over here holds only a name and modes; the PlaylistManager service fills
     * it from the four resource arrays. The id matches the one onCreate builds. The result
     * arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either one ends the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.TorteTro.Audio461431.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio461431_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio461431/playlist_22";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio461431_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461431_track_files);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461431_track_titles);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio461431_track_descriptions);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461431_track_types);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461431_playlist.json");
        intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Binds the playlist to the list and handles pending auto-play. The adapter is created once,
     * with this activity as both its context-menu and click listener; after that it only receives
     * the new playlist. The saved scroll position is restored after each change. Auto-play and
     * refreshPending fire only when both a playlist and a service exist; otherwise they wait for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461431));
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

                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. A service that is playing, or paused on this playlist, is never
                // interrupted, and autoPlayTrack is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh there is nothing to start, and refreshPending is
                // already false.
                if (!refreshPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.TorteTro.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The resolution order is: saved preference, then the local playlist, then the service, then
     * OFF. Because getSavedRepeatMode defaults to OFF when nothing is stored, the later fallbacks
     * apply only if getModePreferences returns null.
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

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();

        // Enum.valueOf throws IllegalArgumentException if the stored string names no RepeatMode
        // constant; getSavedShuffleMode behaves the same for ShuffleMode.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();

        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the index saved by saveListPosition in the activity's own preferences, or to 0
     * when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, returned when no row is fully visible, is stored as
     * 0. With a playlist, its player state name and current index are stored alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when a service is connected, a playlist exists and the service's playlist is the
     * same playlist by isSamePlaylist. Most control bar updates and all audio broadcast handling
     * are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the result is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been built yet,
     * startProgressWhenReady records the request, and onCreateOptionsMenu calls this again once
     * the item exists.
     */
    private void showRefreshItem() {
        boolean pending;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also drops any deferred request, so a menu built later will not show progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the whole control bar from the service. The seek bar is looked up on every call
     * because onStop clears the field. When the service is on this playlist and has a track, the
     * maximum becomes the duration, the position and total time are shown (-1 shows as 0:00), and
     * polling starts if playing. Otherwise the bar is disabled and reset, the title shows
     * no_track, blinking stops and the rows are redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view was just reset, no status was
                    // recorded, or the status still reads no_track, so text set by broadcasts is
                    // not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    String positionText;

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);

                    int duration = audioService.getDuration();

                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is playing; the current-time
                // label follows the thumb even when no seek is sent.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Writes the playlist to Audio461431_playlist.json through the manager service. The playlist
     * object goes through the manager's static setLoadedPlaylist holder, and the intent carries
     * only the action and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.TorteTro.Audio461431.PlaylistManager.action.SAVE", null, this,
                Audio461431_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461431_playlist.json");
        Audio461431_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the current-time view has been found; otherwise it stops the blinking and
     * leaves the label visible.
     */
    private void hideBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettings. If access is now granted and a request is pending, it continues
        // with requestStorageAndSet, which clears the pending fields when it finishes; if not,
        // they are cleared here. Every result is then passed on to super.
        if (requestCode == 50) { // WRITE_SETTINGS permission
            if (canWriteSettings()) {
                if (permRequestCode != -1) {
                    int currentCode = permRequestCode;
                    int currentType = permRequestType;

                    if (currentCode != -1) {
                        if (currentType != -1) {
                            requestStorageAndSet(currentCode, currentType);
                        }
                    }
                }
            } else {
                // User didn't grant permission.
                permRequestCode = -1;
                permRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop need a connected service and are sent
     * as service actions through startService. Prev and next go to the service only when it is
     * playing this playlist; otherwise they just move the local cursor and redraw the rows so the
     * highlight follows.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;

        if (v != null) {
            int viewId = v.getId();

            // Play hands the service this playlist and starts the current index, or 0 when there
            // is no playlist, with player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Class<? extends AudioService> serviceClass = audioService.getClass();
                    Context context = this;
                    intent = new Intent(audioService.getPlayAction(), null, context, serviceClass);
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio461431");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Class<? extends AudioService> serviceClass = audioService.getClass();
                    Context context = this;
                    intent = new Intent(audioService.getPauseAction(), null, context, serviceClass);
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Class<? extends AudioService> serviceClass = audioService.getClass();
                    Context context = this;
                    intent = new Intent(audioService.getStopAction(), null, context, serviceClass);
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                boolean isActive = isPlayingThisPlaylist();

                if (isActive) {
                    Class<? extends AudioService> serviceClass = audioService.getClass();
                    Context context = this;
                    intent = new Intent(audioService.getPreviousAction(), null, context, serviceClass);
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
                boolean isActive = isPlayingThisPlaylist();

                if (isActive) {
                    Class<? extends AudioService> serviceClass = audioService.getClass();
                    Context context = this;
                    intent = new Intent(audioService.getNextAction(), null, context, serviceClass);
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
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode newShuffleMode = previousShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String msg = null;

                if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    msg = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(newShuffleMode, msg);
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                String msg = null;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (previousRepeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }

                setRepeatMode(newRepeatMode, msg);
            }
        }
    }

    /**
     * Builds the long-press menu for one track. The group id selects the action and the item id
     * carries the track index, which onContextItemSelected reads back. An invalid index gives no
     * entries, and a null item gives a generic header and no info entry. The ringtone entry also
     * needs phone service.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (hasPhoneService()) {
                        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reads the group id as the action and the item id as the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Items created without an id are not track actions and go to super.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info: the item is parked in pendingItem and the progress dialog is opened.
        // onPrepareDialog for dialog 3 starts the lookup, and showTrackInfo swaps in the info
        // dialog when it completes.
        if (groupId == 6) { // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Write-settings access comes first. Without it, requestWriteSettings goes
                    // through the settings screen and resumes via onActivityResult, and storage
                    // access is then checked by requestStorageAndSet.
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2: // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3: // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String msg = getNowPlayingText(audioItem);

                            // Falls back to the app name when the item yields an empty message.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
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
            // Download and play: builds a pending play intent for AudioService that carries the
            // track index, player type, playlist id, the manager's action prefix, the title, and a
            // second pending intent that loads the saved playlist. That play intent goes to the
            // cache service's download, by direct call when bound or as the AUTOPLAY_INTENT extra
            // of a DOWNLOAD start command otherwise. Live streams and non-downloadable items are
            // ignored.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from IdGenerator.next(). Intents
                        // that differ only in extras count as equal for PendingIntent matching.
                        // With flags 0, a second download would otherwise reuse the first one's
                        // TRACK_INDEX and TITLE.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY", null, this,
                                AudioService.class);

                        playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio461431_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.TorteTro.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio461431_PlaylistManager.createLoadIntent(this, "Audio461431_playlist.json");

                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio461431");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: when bound, the cache service queues the uri; otherwise a DOWNLOAD
            // start command with AUTOPLAY false is sent.
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track and log a Play event.
            case 14:
            case 15:
                playTrack(itemId);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio461431");
                break;
            // Pause and stop act only when the service plays this playlist and the chosen track is
            // its current one.
            case 16: // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind: on the current track of the playing playlist the service seeks to 0. For any
            // track, the cache entry's size is set to 0 through setSize when the cache service is
            // bound. The rows are redrawn only when something changed.
            case 18: // Rewind
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete removes the item from the cache, by direct call when bound or by a DELETE
            // start command otherwise.
            case 19: // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.TorteTro.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to super; every handled group returns true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461431_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array resource.
     */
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
     * Sets up the views, restores dialog and menu state, and starts getting the playlist; service
     * binding and the receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461431_activity_title);

        // Inflate the music controls stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared by the inflated layout instead of replacing it.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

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

        // There is no null check here, so the layout must contain the recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean doNotDelayLoad = false;

        // Restores the fields onSaveInstanceState wrote; the keys must match exactly, including
        // LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A visible info dialog or an unfinished lookup makes the playlist load without delay,
            // by passing a maximum age of 0 below.
            doNotDelayLoad = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            doNotDelayLoad = doNotDelayLoad || (pendingItem != null);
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

        Intent startIntent = getIntent();

        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is not already loading or expanding, an expandable playlist is loaded
        // from its saved JSON, with a one-day maximum age unless doNotDelayLoad is set, and a
        // plain one is built right here from the four resource arrays and shown. If the manager is
        // busy, its result arrives later as a broadcast, and the progress display is shown if it
        // is expanding.
        if (!Audio461431_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461431_track_types, R.array.Audio461431_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillisecs = (!showingTrackInfo && !doNotDelayLoad) ? 86400000L : 0L;

                loadPlaylistIfStale(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio461431/playlist_22";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio461431_track_files,
                        R.array.Audio461431_track_titles, R.array.Audio461431_track_descriptions,
                        R.array.Audio461431_track_types);
                tracksExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start nothing has restored needRefreshAction or playlistExpandable, so
            // they are computed here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio461431_track_types, R.array.Audio461431_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio461431_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply Ad blocks
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info view, 3 the indeterminate progress shown while info is
     * fetched. Their content is filled in onPrepareDialog, which runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // Track info dialog
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // Progress
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the progress dialog stops the lookup and forgets the
                                // item; removeDialog discards the instance, so the next request
                                // builds a new one.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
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

    /**
     * Inflates the options menu and keeps share as an always-visible icon when enabled. The
     * refresh item is kept only when needRefreshAction is set, and it is expanded again if
     * progress was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, true));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Apply ad blocks - again (re-apply)
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the lookup task and drops the item and service references; unbinding and receiver
     * removal are handled in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Share prefers the service's now-playing text, wrapped in
     * listening_to unless it is the no_track text, with a remote item's uri appended. Without a
     * track it uses the playlist's current item, and as a last resort the app name. Repeat items
     * need a playlist. Refresh saves the list position before expanding, so restoreListPosition
     * can bring the list back to the same row once the expanded playlist arrives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String msg;
        Playlist.ShuffleMode newShuffleMode;
        Playlist.RepeatMode newRepeatMode;
        boolean handled = false;

        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                msg = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        if (!title.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (msg.length() > 0) {
                                msg += " ";
                            }
                            msg += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = getNowPlayingText(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent action = new Intent(Intent.ACTION_SEND);
                action.setType("text/plain");
                action.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(action);
                handled = true;
                break;
            // The shuffle items leave handled false, so the return value comes from super.
            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio461431");

                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Class<? extends AudioService> serviceClass = audioService.getClass();
                    Context context = this;
                    Intent intent = new Intent(audioService.getStopAction(), null, context, serviceClass);
                    startService(intent);
                }
                handled = true;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll position on every pause, so refreshList can restore it later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Track info dialog
                if (showingTrackInfo) {
                    View view = trackInfoView;

                    if (view != null) {
                        TextView textView = (TextView) view.findViewById(R.id.title_text);

                        if (textView != null) {
                            // An empty or null title shows track_has_no_title.
                            textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = view.findViewById(R.id.artist_heading);
                        View artistLine = view.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) view.findViewById(R.id.artist_text);

                        // Each of the artist, album, year, status and description sections has a
                        // heading, a rule and a text. All three are shown, with the text set, when
                        // the value is non-empty, and all three are hidden otherwise.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = view.findViewById(R.id.album_heading);
                        View albumLine = view.findViewById(R.id.album_line);
                        TextView albumText = (TextView) view.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = view.findViewById(R.id.year_heading);
                        View yearLine = view.findViewById(R.id.year_line);
                        TextView yearText = (TextView) view.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = view.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) view.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = view.findViewById(R.id.description_heading);
                        View descriptionLine = view.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) view.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The scroll restore is posted so it runs after the dialog has
                                // laid out the new text; trackInfoScrollY is 0 for fresh info and
                                // the saved offset after recreation.
                                final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);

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
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3: // Progress
                if (pendingItem != null) {
                    AudioItem pendingItemRef = pendingItem;

                    if (pendingItemRef != null) {
                        final AudioItem fItem = pendingItemRef;

                        // A live stream's status page is queried with TrackLoader, unless its uri
                        // is lastBadHtml; in that case the empty info is shown at once, without a
                        // network request.
                        if (pendingItemRef.type.isLiveStream()) { // Live stream: read the server status page
                            boolean notLastHtml = isNewHtml(fItem.uri);

                            if (notLastHtml) {
                                pendingItem = fItem;
                                TrackInfoTask.Listener htmlCallback = new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo2 info) {
                                        // A stream that gave no status info is not queried again.
                                        if (info == null || info == TrackInfo2.empty()) {
                                            lastBadHtml = fItem.uri;
                                        }
                                        showTrackInfo(fItem, info);
                                    }
                                };
                                final TrackLoader task = new TrackLoader(htmlCallback);
                                infoTask = task;
                                task.execute(new String[]{fItem.uri});
                            } else {
                                showTrackInfo(fItem, TrackInfo2.empty());
                            }
                        } else {
                            pendingItem = fItem;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(fItem, info);
                                }
                            };

                            // A bundled asset is opened from the assets, with the playlist folder
                            // as a path prefix when it is non-empty: folder "f" and uri "a.mp3"
                            // open "f/a.mp3". Other items are read with StreamInfoTask.
                            if (fItem.isAsset()) {
                                AssetInfoTask assetTask = new AssetInfoTask(callback);

                                infoTask = assetTask;

                                try {
                                    String trackPath = fItem.uri;
                                    String assetPath = trackPath;
                                    String folder = (playlist != null) ? playlist.folder : "Audio461431/playlist_22";

                                    if ((folder != null) && (!"".equals(folder))) {
                                        assetPath = folder + "/" + trackPath;
                                    }

                                    AssetFileDescriptor fd = getAssets().openFd(assetPath);

                                    assetTask.execute(new AssetFileDescriptor[]{fd});
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    infoTask = null;
                                    pendingItem = null;
                                    final Handler handlerRef = handler;

                                    if (handlerRef != null) {
                                        handlerRef.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(fItem, TrackInfo2.empty());
                                            }
                                        });
                                    }
                                }
                            } else {
                                StreamInfoTask streamTask = new StreamInfoTask(callback);

                                infoTask = streamTask;
                                streamTask.execute(new String[]{fItem.uri});
                            }
                        }
                    }
                } else {
                    // Without a pending item the progress dialog has nothing to wait for, so its
                    // removal is posted to run after this preparation returns.
                    final Handler handlerRef = handler;

                    if (handlerRef != null) {
                        handlerRef.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int currentItemId = currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                menuItem = subMenu.findItem(currentItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int currentItemId = R.id.repeat_mode_off;

                switch (currentMode) {
                    case OFF:
                        currentItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentItemId = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(currentItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Answers the storage request made in requestStorageAndSet. Codes 1 to 3 set the sound for the
     * stored track index when the first result is a grant; a denial, or an empty result array as
     * after an interrupted request, sets nothing. The pending request is cleared for every code,
     * including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int type = -1;

        switch (requestCode) {
            case 1: // Ringtone
            case 2: // Notification
            case 3: // Alarm
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        switch (requestCode) {
                            case 1: // Ringtone
                                type = RingtoneManager.TYPE_RINGTONE;
                                break;
                            case 2: // Notification
                                type = RingtoneManager.TYPE_NOTIFICATION;
                                break;
                            case 3: // Alarm
                                type = RingtoneManager.TYPE_ALARM;
                                break;
                        }
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        if (type != -1) {
            setRingtone(permRequestType, type);
        }

        permRequestCode = -1;
        permRequestType = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed: after an expansion it is
     * expanded again, and after a save it is loaded with a one-day maximum age. Other statuses do
     * nothing. Ads are refreshed in the same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus cStatus = Audio461431_PlaylistManager.readStatus(this);

            if (cStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (cStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * The keys written here are read back in onCreate. The dialog's scroll offset is captured only
     * while the info dialog is showing, and pendingItem is stored only when set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless it is bound or already binding, registers the
     * three local receivers, and draws the control bar. audioService keeps its value across
     * onStop, so updateSeekBar here can draw from the previous service before the new connection
     * reports.
     */
    @Override
    public void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Class<? extends AudioService> serviceClass = AudioService.class;
            Context context = this;
            Intent intent = new Intent("com.TorteTro.audio.action.START", null, context, serviceClass);
            intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null, and onStop unregisters and nulls them, so each
        // start registers one of each.
        if (audioServiceReceiver == null) {
            IntentFilter stateChangedFilter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
            stateChangedFilter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangedFilter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            stateChangedFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            stateChangedFilter.addAction("com.TorteTro.broadcast.ERROR");
            stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateChangedFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter loadedPlaylistFilter = new IntentFilter("com.TorteTro.Audio461431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedPlaylistFilter.addAction("com.TorteTro.Audio461431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            loadedPlaylistFilter.addAction("com.TorteTro.Audio461431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            loadedPlaylistFilter.addAction("com.TorteTro.Audio461431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            loadedPlaylistFilter.addAction("com.TorteTro.Audio461431.PlaylistManager.broadcast.ERROR");
            loadedPlaylistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, loadedPlaylistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves the playlist if it is expandable and the manager is not busy,
     * cancels the cache sync, unbinds, unregisters all three receivers and drops cached views.
     * Clearing trackTitleView makes the next updateSeekBar find it again and refresh the title.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio461431_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * A primary color other than -1 becomes the control bar background; the secondary color, which
     * may be -1, then goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio461431");
        }
    }

    /**
     * Receives RINGTONE_SET and ERROR broadcasts from SetRingtoneService between onStart and
     * onStop.
     */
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
     * Handles the playlist manager's results between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.TorteTro.Audio461431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the previous local one: true when the service has none or had the same playlist.
                boolean playNowPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved shuffle and repeat modes override whatever the loaded playlist
                // carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist srcPlaylist = Audio461431_PlaylistManager.getLoadedPlaylist();

                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters here. The service gets the new playlist with its current track
                    // kept, the list is rebuilt and may auto-play, and the playlist is saved back
                    // to JSON. Only then is the service pointed at it if it was on the old one,
                    // and the bar and blink state are redrawn.
                    setPlaylistInService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        boolean isActive = isPlayingThisPlaylist();

                        if (isActive) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
                return;
            }
            // No usable saved playlist, so it is rebuilt from the resource arrays.
            if ("com.TorteTro.Audio461431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same as PLAYLIST_LOADED but without the save, since expandPlaylist already asks for
            // saving; the progress display always ends here.
            if ("com.TorteTro.Audio461431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playNowPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist srcPlaylist = Audio461431_PlaylistManager.getLoadedPlaylist();

                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistInService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
                return;
            }
            // Only ERROR broadcasts reach the status check, and PLAYLIST_SAVED needs no action.
            // Only ERROR_EXPANDING ends the progress display, and valueOf throws if the status
            // names no PlaylistStatus constant.
            if (!"com.TorteTro.Audio461431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.TorteTro.Audio461431.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
     * Mirrors the audio service's broadcasts in the control bar, but only while the service plays
     * this playlist; broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            boolean stateChanged = "com.TorteTro.broadcast.STATE_CHANGED".equals(action);

            if (stateChanged) {
                String newStateText = intent.getStringExtra("com.TorteTro.extra.STATE");
                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title, the pause button and a zero position. Stopped
                // resets the position and buttons and blanks the title unless no_track is shown.
                // Playing redraws the whole bar. Paused shows play and starts the blinking.
                switch (AudioService.PlayerState.valueOf(newStateText)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        hideBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change, so their per-track state follows
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                boolean positionChanged = "com.TorteTro.broadcast.POSITION_CHANGED".equals(action);

                // The SEEK_POSITION extra defaults to 0 when missing.
                if (positionChanged) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else {
                    boolean nowPlayingTextChanged = "com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);

                    if (nowPlayingTextChanged) {
                        String nowPlayingText = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");

                        // An empty text becomes no_track. A non-empty text while stopped blanks
                        // the title, unless no_track is already shown.
                        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                            nowPlayingText = getString(R.string.no_track);
                        } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                        setTrackTitle(nowPlayingText);
                    } else {
                        // TRACK_CHANGED needs no action here; ERROR puts the message in the title
                        // when there is one.
                        boolean trackChanged = "com.TorteTro.broadcast.TRACK_CHANGED".equals(action);

                        if (!trackChanged) {
                            boolean errorReported = "com.TorteTro.broadcast.ERROR".equals(action);

                            if (errorReported) {
                                String errorText = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");

                                if (errorText != null) {
                                    setTrackTitle(errorText);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with playback. For each
     * playlist track with a cache entry, it corrects the downloaded flag and state against the
     * file, requeues queued downloads when online, and sets PLAYING, STREAMING, PAUSED or STOPPED
     * from the service. doInBackground returns whether anything changed, and onPostExecute redraws
     * the list on the UI thread unless the task was cancelled. The loops check isCancelled before
     * each track.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio461431 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean refreshList = false;
            Playlist playlist = activity.playlist;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                // canUseCache gates the file checks; isConnected gates the requeuing.
                boolean cacheEnabled = NetworkState.canUseCache();
                boolean cacheDownloadEnabled = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // now-playing item; isNowPlayingTrack matters only together with
                    // isPlayingThisPlaylist, which is then false.
                    AudioItem nowPlayingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int idx = 0; (idx < trackCount) && (!isCancelled()); idx++) {
                        AudioItem item = activity.playlist.getItem(idx);

                        if (item == null) {
                            continue;
                        }

                        String trackUri = item.uri;
                        boolean isNowPlayingTrack = item.isSameTrack(nowPlayingItem);

                        if (activity.audioCacheService.hasItem(trackUri)) {
                            boolean itemChangedOnFileSystem = false;
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);

                            if (cacheItem.downloaded) {
                                // A downloaded entry loses that flag when its file name is empty,
                                // its file is missing, or storage is unusable.
                                if (!cacheEnabled || (activity.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    activity.audioCacheService.setDownloaded(trackUri, false);
                                    itemChangedOnFileSystem = true;
                                }
                            } else {
                                // An entry in DOWNLOADED state without the flag gets the flag when
                                // its file exists, or drops to NONE when it does not.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!cacheEnabled || (activity.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(trackUri, true);
                                    }
                                    itemChangedOnFileSystem = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items are handed to the downloader again only when online.
                            if (cacheDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else {
                                // A track left in PLAYING or STREAMING that is no longer the
                                // current track of this playlist is marked STOPPED.
                                if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayingThisPlaylist || !isNowPlayingTrack) {
                                        // No longer playing or streaming this cache item
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }

                            if (itemChangedOnFileSystem) {
                                refreshList = true;
                            }
                        }
                        // The current track's state is then set from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused. A stopped service leaves it
                        // as it is.
                        if (isPlayingThisPlaylist && isNowPlayingTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setStatus(trackUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                refreshList = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                refreshList = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int trackCount = activity.playlist.size();

                    for (int idx = 0; (idx < trackCount) && (!isCancelled()); idx++) {
                        AudioItem item = activity.playlist.getItem(idx);

                        if (item == null) {
                            continue;
                        }

                        String trackUri = item.uri;

                        if (activity.audioCacheService.hasItem(trackUri)) {
                            boolean itemChangedOnFileSystem = false;
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);

                            if (cacheItem.downloaded) {
                                if (!cacheEnabled || (activity.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    activity.audioCacheService.setDownloaded(trackUri, false);
                                    itemChangedOnFileSystem = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!cacheEnabled || (activity.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || (!new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(trackUri, true);
                                    }
                                    itemChangedOnFileSystem = true;
                                }
                            }
                            if (itemChangedOnFileSystem) {
                                refreshList = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return (refreshList);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object rObj) {
            Boolean refreshList = (Boolean) rObj;

            // A cancelled task leaves the list alone.
            if (!isCancelled()) {
                if (refreshList) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
