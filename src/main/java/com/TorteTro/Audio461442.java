/*
 * Runs a playlist audio screen. It binds to a playback service and mirrors that service's state
 * into a track list, play and pause buttons, a seek bar, time labels and a title line. The
 * playlist is either built directly from resource arrays or obtained from a separate playlist
 * manager service, which loads, expands and saves it and reports back by local broadcast;
 * PlaylistManagerReceiver then adopts the manager's current playlist and hands it to the player.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the local playlist
 * and the service's copy. Long-press menu actions set a track as a system sound through a
 * write-settings then storage permission chain, share it, show its metadata from background tasks,
 * or drive the cache service's downloads, while onStart and onStop pair up the service binding and
 * receiver registration.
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

public class Audio461442 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so its value is shared by every instance of this screen for the life of the process
     * rather than reset on recreation.
     */
    private static boolean isFirstResume = true;

    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached; being
     * static, one instance serves all activities of this class.
     */
    static private AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Resource id of the app name, with -1 meaning not yet looked up; onCreate fills it once, and
     * the share actions use it for the fallback text when a track gives no description.
     */
    int appNameId = -1;

    /**
     * Background colour for the music controls bar, set by onToolbarSwatchReady only when it
     * receives a real colour rather than -1.
     */
    private int toolbarColor;

    // Request code and item of a pending "set as sound" permission request
    private int pendingRequestCode = -1;
    /**
     * The value -1 in both fields means no request is in flight; onActivityResult only moves on to
     * the storage step when both hold real values.
     */
    private int pendingItemId = -1;

    /**
     * Track whose metadata is being fetched for the info dialog. It is saved under
     * "GettingTrackInfo" so a recreated screen can restart the fetch, and showTrackInfo clears it
     * once results arrive.
     */
    AudioItem pendingItem;
    /**
     * Running background metadata task, kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewStatusHtml with a stream's uri to decide whether station info must be
     * fetched again; volatile makes a write from one thread visible to reads on another. It
     * round-trips through the saved instance state.
     */
    volatile String lastStatusHtml;
    /**
     * The trackInfo fields hold the text of the track info dialog: showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState stores them so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog fills the views
     * only while it is set, and onCreate uses it to choose the playlist load age.
     */
    boolean trackInfoShowing;
    /**
     * Vertical scroll of the info dialog; captured from the live view in onSaveInstanceState and
     * reapplied in onPrepareDialog, with showTrackInfo resetting it to 0 for fresh results.
     */
    int trackInfoScrollY;
    /**
     * Whether the track resources describe a playlist that the manager must expand; it gates
     * saving in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved as
     * "NeedRefreshAction".
     */
    private boolean needsRefresh;
    /**
     * When set and no autoPlayIndex is pending, the next refreshList or service connection starts
     * track 0; both clear it after acting.
     */
    private boolean refreshPending;
    /**
     * Records that a refresh animation was asked for while no refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is built.
     */
    private boolean refreshSpinning;
    /**
     * Set when the framework asks for a retained instance and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * The activity's own playlist. It may be a separate object from the service's copy, so
     * comparisons go through isSamePlaylist rather than reference equality.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it survives
     * recreation and can be compared with the "no track" string.
     */
    private String statusText;
    /**
     * The toolbar refresh item, or null before the menu is built or when refresh was removed; the
     * refresh animation methods only touch it when non-null.
     */
    private MenuItem refreshMenuItem;


    /**
     * Created in onCreate; saveListPosition and restoreListPosition read and set the scroll
     * position through it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned in onCreate. Several methods call recyclerView.getAdapter() without a null check,
     * so they expect onCreate to have run.
     */
    protected RecyclerView recyclerView;
    /**
     * Set by playerConnection once bound and cleared in onDestroy; callers either test it for null
     * or go through isPlaylistActive, which does.
     */
    private AudioService playerService;
    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean playerBound;


    /**
     * Content view of the track info dialog, inflated when that dialog is created; onPrepareDialog
     * and onSaveInstanceState look up its children.
     */
    private View trackInfoView;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible one instead
     * of stacking another toast behind it.
     */
    private Toast toast = null;

    /**
     * Starting tint until applyThemeColors runs from onCreate and again from onToolbarSwatchReady;
     * used for the transport buttons, times, title and active mode indicators.
     */
    private int primaryColor = 0xdfffffff;

    /**
     * Tint for shuffle and repeat indicators in their inactive state; applyThemeColors derives it
     * from primaryColor.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Guards against a second bindService while a bind from onStart or playTrackAt is still
     * pending; onStop clears it together with playerBound after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * Cache service reference set by cacheConnection; when it is null the download actions fall
     * back to sending intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    /**
     * Cleared whenever the cache service disconnects.
     */
    private AudioCacheApi pendingCacheItem;

    /**
     * Four flags deciding which entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Controls whether onCreateOptionsMenu shows the share item as a toolbar action or removes it.
     */
    private boolean showShareAction = true;

    /**
     * View references are looked up lazily by their setters; onStop nulls trackTitleView and
     * seekBar so they are found again after restart.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Flipped on every blink tick; the value before the flip decides whether the elapsed-time
     * label is shown or hidden.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    /**
     * Created on the thread that builds the activity, so runnables posted to it from task
     * callbacks run on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once,
     * by whichever of onServiceConnected or refreshList sees it first, then reset.
     */
    private int autoPlayIndex = -1;
    /**
     * A non-null receiver means it is registered with broadcastManager; onStart registers only
     * null ones and onStop unregisters and nulls them, so none is registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, which also stops its loop through isCancelled.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation captured in onCreate, -1 until then.
     */
    private int displayRotation = -1;


    /**
     * Connection to the playback service. On connect it syncs the UI, then reconciles playlists:
     * an empty service list is replaced by this screen's list, and when both hold the same
     * playlist this screen adopts the service's instance so index and state are shared with the
     * adapter.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the code below still checks
            // playerService for null before using it.
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerBound = true;

            // Updated first so the seek bar and buttons reflect the service before any playlist
            // handover or autoplay.
            updateSeekBar();

            if (playerService != null) {
                // A paused track from this playlist resumes the blinking elapsed time, the same
                // cue AudioServiceReceiver gives on a Paused broadcast.
                if (isPlaylistActive()) {
                    if (playerService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            }

            if (playlist != null && playerService != null) {
                Playlist currentPlaylist = playerService.getPlaylist();
                // A null or empty service list is replaced outright; playback start offset and
                // auto-resume are reset so nothing from a previous list carries over.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoResume(false);
                } else {
                    // Same playlist: keep the service's object, so index changes made by the
                    // service show up in the list rows without copying.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        playerService.startPosition = 0;
                        playerService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }


                // A pending autoplay wins over refreshPending, and both are cleared so a reconnect
                // does not restart playback; for example autoPlayIndex 2 plays track 2 and ends
                // with autoPlayIndex -1 and refreshPending false.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;

                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            playerBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it selects "audio_cache.dat" before calling
     * mergeAndDelete with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                    cacheBound = true;
                    cacheService.selectCache("audio_cache.dat");
                    cacheService.mergeAndDelete("Audio461442_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // Losing the cache service also drops any item waiting on it.
                    cacheBound = false;
                    pendingCacheItem = null;
                }
            };

    /**
     * Tick body for blinking the elapsed time while paused: each run sets visibility from
     * blinkVisible and then flips it, so visible and invisible alternate on successive ticks.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !(blinkVisible);
            }
        }
    });

    /**
     * Polls the service for the play position. It reschedules itself every 1000 ms only while the
     * service reports playing, so pausing or stopping ends the chain after one more run.
     */
    private Runnable progressRunner =
            new Runnable() {
                @Override
                public void run() {
                    if (playerService != null && seekBar != null) {
                        int seekPosition = playerService.getCurrentPosition();
                        // A position of -1 means the service has none; the label then shows 0:00.
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);

                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekBar.setProgress(seekPosition);

                            setCurrentTimeText("0:00");
                        }

                        if (playerService.isPlaying()) {
                            seekBar.postDelayed(progressRunner, 1000);
                        }
                    }
                }
            };

    /**
     * Builds the share text for one item, wrapped in the listening_to string. With a title it
     * appends the non-empty album, artist and year in that order inside parentheses, then the uri
     * for remote items; without a title it uses the uri alone. Example: title "Song", album "A",
     * no artist, year "1999", local item gives "Song (A, 1999)".
     */
    private String describeItem(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackDescription = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;


                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis opens only when at least one of the three parts exists, so a
                // bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription += " (";

                    if (hasAlbum) {
                        trackDescription += album;

                        if (hasArtist) {
                            trackDescription += ", " + artist;
                        }

                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDescription += artist;

                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription += year;
                    }

                    trackDescription += ")";
                }

                // Remote items add their uri after a space so the recipient gets a link; items
                // that are not remote stay as title text only.
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }

                    trackDescription += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        String listeningToMessage = getString(R.string.listening_to, trackDescription);
        return listeningToMessage;
    }

    /**
     * Second step of setting a track as a sound; needs write-storage permission. The request code
     * and item are stored first because the grant arrives later in onRequestPermissionsResult,
     * which reads pendingItemId. With permission already held it acts at once and clears the
     * pending state itself.
     */
    private void requestStoragePermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // OK asks for the permission; Cancel, back or tapping outside clear the pending
                // request so a later result cannot act on it.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 switch (which) {
                                     case DialogInterface.BUTTON_POSITIVE:
                                         // The user accepted the explanation, so prompt for write storage permission. The result arrives in onRequestPermissionsResult().
                                         ActivityCompat.requestPermissions(Audio461442.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                         break;

                                     case DialogInterface.BUTTON_NEGATIVE:
                                     default:
                                         // The user declined, so reset state.
                                         pendingRequestCode = -1;
                                         pendingItemId = -1;
                                 }
                             }
                         },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The user declined, so reset state.
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // onRequestPermissionsResult() will be called.
            }
        } else {
            // Permission has already been granted.
            // In this case there is no callback, so we have to execute the action directly right here.
            switch (requestCode) {
                // Codes 1, 2 and 3 are those onContextItemSelected passes for ringtone,
                // notification and alarm; any other code only resets the pending state below.
                case 1:
                    setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset state
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the given value
     * as the maximum age in milliseconds. The reply arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand the
     * playlist instead.
     */
    private void loadPlaylist(long status) {
        Intent intent = new Intent("com.TorteTro.Audio461442.PlaylistManager.action.LOAD", null, this, Audio461442_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461442_playlist.json");
        intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", status);
        startService(intent);
    }

    /**
     * Receives the result of a metadata task, possibly off the UI thread, so the dialog work is
     * posted to handler. The pending fields are cleared first so onSaveInstanceState no longer
     * stores the item and a recreated screen does not fetch it again.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds it anew and onPrepareDialog starts a new task.
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);

                    String shoutcastInfo = "";
                    // Tags come from info only for items that are not live streams; streams and
                    // null results use the empty object, so artist, album and year end up blank.
                    TrackInfo2 tags = (info != null && !item.type.isLiveStream()) ? info : TrackInfo2.empty();

                    // A null result or the TrackInfo2.empty() instance means no metadata, so only
                    // the item title is shown. An item that is not a live stream shows its file's
                    // title instead, when it has one.
                    if (info == null || info == TrackInfo2.empty() || !item.type.isLiveStream()) {
                        trackInfoTitle = (tags.getSongTitle().length() > 0) ? tags.getSongTitle() : item.title;
                    } else {
                        // The platform line separator keeps the title and song on separate lines
                        // in the dialog's text view.
                        String LS = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: station title "Radio" with current song "Tune" gives
                            // "Radio", a blank line, then "Tune".
                            trackInfoTitle = item.title + LS + LS + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five station lines joined by the separator: online or offline from
                        // status, current and unique listeners, peak, maximum and bitrate, each
                        // formatted by its own string resource.
                        shoutcastInfo = "" + getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LS + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + LS + getString(R.string.metadata_peak_listeners, info.peakListeners) + LS + getString(R.string.metadata_max_listeners, info.maxListeners) + LS + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year come from a file's metadata; for a live stream they are
                    // cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = tags.artist;
                    trackInfoAlbum = tags.album;
                    trackInfoYear = tags.year;
                    trackInfoDescription = item.description;
                    // New results start scrolled to the top; only a restored dialog reuses an old
                    // scroll offset.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    // showDialog triggers onPrepareDialog, which copies the fields above into the
                    // dialog views, so they must be set before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatusHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's copy, updates the
     * indicator, persists the mode and optionally shows a toast. A null or empty message shows no
     * toast, which the options menu path relies on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleMessage) {
        Playlist serviceList;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (playerService != null) {
            serviceList = playerService.getPlaylist();
        } else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service already holds the same object as playlist, it was just shuffled
                // above and hasSameOrder holds, so the check avoids shuffling it a second time; a
                // distinct copy with a different order gets its own shuffle.
                boolean needsShuffle = playlist == null || !serviceList.hasSameOrder(playlist);
                if (needsShuffle) {
                    serviceList.shuffle();
                }
            }

        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so getShuffleMode, which reads the preference first, sees
        // the new mode right after this returns.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (shuffleMessage != null && shuffleMessage.length() > 0) {
            showToast(shuffleMessage);
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE keeps the current icon and uses primaryColor, while
     * SEQUENTIAL and any other mode reset the icon and use accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator;

        shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: service, local playlist, indicator, preference
     * and optional toast, in that order; a null service or playlist is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatMessage) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (repeatMessage != null && repeatMessage.length() > 0) {
            showToast(repeatMessage);
        }
    }

    /**
     * ONE_TRACK shows its own icon and ALL_TRACKS the plain repeat icon, both tinted primaryColor;
     * OFF and any other mode use the plain icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator;
        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio461442.this, R.attr.colorPrimary));
                    // This filter replaces the one set on the previous line, so the indicator ends
                    // up tinted with primaryColor.
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the modes through getShuffleMode and getRepeatMode, so the indicators follow saved
     * preferences before either playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Both buttons share buttonListener, which tells them apart by the which argument; dismissing
     * by back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {

        // Build the dialog and wait for the user
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener) // OK
                .setNegativeButton(android.R.string.cancel, buttonListener) // Cancel
                .setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Swaps play and pause visibility. The pause button shows only when the argument is true and
     * this screen's playlist is the one in the service; callers pass isPlaying(), so a playing
     * track shows pause and anything else shows play.
     */
    private void updatePlayPauseButtons(boolean paused) {
        boolean showPlay = false;

        if (paused && isPlaylistActive()) {
            showPlay = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * maps it to exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null value that differs from lastStatusHtml; while lastStatusHtml is null
     * every non-null uri counts as new.
     */
    private boolean isNewStatusHtml(String html) {
        return html != null && !html.equals(lastStatusHtml);
    }

    /**
     * First step of setting a sound on systems that gate writing settings. OK opens the system
     * screen for this package with request code 50; onActivityResult picks up that code and, if
     * permission was granted, continues with requestStoragePermission for the stored code and
     * item.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.TorteTro"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its current track
     * selected. If the service holds some other playlist, it returns without touching the service.
     * Otherwise it takes the service's current index, or, when that index no longer points at the
     * playing item, searches the new list by item and then by uri; for example a track at index 3
     * before and at 5 now gives index 5.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist currentPlaylist = playerService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.logState();

                // When the service list equals ours there is nothing to realign, and only the
                // player state is copied below.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int selectedIndex = currentPlaylist.getCurrentIndex();

                    // An index of -1, or an index whose item differs from what the service is
                    // playing, means the old index cannot be trusted.
                    if (selectedIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(selectedIndex), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            selectedIndex = newPlaylist.indexOf(currentItem);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }

                    // An index not found in the new list stays -1 and fails isValidIndex, leaving
                    // the new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }

                // The new list takes over the service's player state so rows drawn from it show
                // the right play or pause state.
                newPlaylist.playerState = playerService.getState();
            }

            playerService.setPlaylist(newPlaylist);
            // startPosition is reset on every handover, since a leftover value would apply to a
            // track of the old list.
            playerService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing. The toast is created once with empty text and then reused.
     */
    private void showToast(String text) {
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
     * Sets primaryColor and accentColor and tints the controls. An argument of -1 derives the
     * primary colour from the toolbar theme, keeping the previous value when the theme attribute
     * is absent; any other value is used directly. The accent starts equal to the primary and is
     * derived from it when a toolbar theme exists.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {

            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatch = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = swatch;
            }
        } else {
            primaryColor = swatch;
        }

        accentColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView trackCurrentTimeView = (TextView) findViewById(R.id.time_current);
        if (trackCurrentTimeView != null) {
            trackCurrentTimeView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators get the accent here; updateShuffleIndicator and updateRepeatIndicator re-tint
        // them by mode when they next run.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Final step of setting a sound; the actual work runs in SetRingtoneService, which reports
     * through RINGTONE_SET and ERROR broadcasts. Each refusal shows a long toast: storage not
     * mounted, no playlist, bad index, a live stream, or a ringtone on a device without telephony.
     */
    private void setItemAsSound(int itemId, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            String description = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));
            Toast.makeText(this, description, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String description = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));
                    Toast.makeText(this, description, Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder is sent along because the service needs it in addition
                    // to the item itself.
                    intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playing the given row. The local index is set first, and the item is read from the
     * adapter, which must wrap the same playlist. With a found item and a bound service it hands
     * over the playlist, resets start offset and auto-resume, and sends the play intent carrying
     * the index; with no item or no service only the local index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(position);
        }

        if (selectedItem != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoResume(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.TorteTro.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // The same play intent is reused to bind when no binding exists yet;
            // onServiceConnected then updates the UI, otherwise the seek bar is refreshed right
            // away.
            if (!(playerBound)) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event": the fixed word lower-cased with a suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label shown in storage and live-stream error toasts. Only the three RingtoneManager types
     * are accepted; any other value throws IllegalArgumentException, and every caller here passes
     * one of the three.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int messageId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageId);
    }

    /**
     * statusText is updated even when the view cannot be found, so instance state and later "no
     * track" comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result as JSON. An expander with the current modes but no tracks is set as the manager's
     * current playlist first, and the refresh animation runs until PlaylistManagerReceiver sees
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.TorteTro.Audio461442.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461442_PlaylistManager.class);


        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio461442/playlist_20";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Audio461442_PlaylistManager.setCurrentPlaylist(expandedPlaylist);



        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461442_track_files);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461442_track_titles);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461442_track_descriptions);

        intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461442_track_types);

        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461442_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED branch of the receiver does not call
        // savePlaylist.
        intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Binds the list to the current playlist, creating the adapter on first use, restores the
     * saved scroll position, and may start playback. An autoplay index or a pending refresh plays
     * only when the service is stopped, or paused on a different playlist, so a paused track from
     * this same list is not restarted.
     */
    private void refreshList() {
        PlaylistAdapter adapter;

        if (recyclerView == null) {
            return;
        }

        // The adapter is built once with this activity as row, click and context menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461442);
            recyclerView.setAdapter(newAdapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && playerService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());

                if (playerService.isStopped() || (playerService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else if (!refreshPending) {
                return;
            } else {
                boolean isSamePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());

                if (playerService.isStopped() || (playerService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }

            // Reached only when both playlist and service exist, so a refresh requested before
            // binding waits for onServiceConnected.
            refreshPending = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the activity-private
     * file used by saveListPosition.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        return prefs;
    }

    /**
     * The saved preference comes first. loadSavedRepeatMode defaults to OFF whenever preferences
     * exist, so the playlist and service fallbacks only apply when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the enum by name, so renaming a constant changes what earlier saves map to; a stored
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    /**
     * Same scheme as loadSavedRepeatMode, defaulting to SEQUENTIAL under PREF_PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when nothing was saved.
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
     * Saves the first fully visible row for restoreListPosition; when no row is fully visible
     * findFirstCompletelyVisibleItemPosition returns -1 and 0 is stored. The player state and
     * current track are written to the same file.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (selectedIndex == -1) {
                selectedIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", selectedIndex);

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
     * Zeroes the seek bar and elapsed time without touching the total time or title.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as this screen's;
     * receivers and buttons use it to ignore playback of other lists.
     */
    private boolean isPlaylistActive() {
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings, so it returns true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony, so only a device reporting PHONE_TYPE_NONE
     * is treated as phone-less.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; any other state, including a read-only mount, fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        boolean isWriteable = Environment.MEDIA_MOUNTED.equals(state);

        return isWriteable;
    }

    /**
     * With the menu item present it expands the item's action view and clears the flag; otherwise
     * it sets refreshSpinning so onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears refreshSpinning even without a menu item, so a later menu build does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Resyncs the seek bar, times, title and buttons with the service. The seek bar is always
     * looked up again because onStop nulls it. When the service plays this playlist the bar is
     * enabled, sized to the duration and positioned; otherwise everything is reset to 0:00 with
     * the "no track" title.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (playerService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (playerService.hasTrack()) {
                    int duration = playerService.getDuration();
                    // The duration becomes the bar maximum, so progress values and seekTo
                    // positions share the unit of getCurrentPosition.
                    seekBar.setMax(duration);

                    // The service's text replaces the title only when no title is shown yet or it
                    // reads "no track", so an error message or other text set by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int seekPosition = playerService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progressRunner chain only while playing.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user seek; progress set by code reports fromUser false
                // and is ignored. The label follows the drag even when the playlist is no longer
                // the active one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isPlaylistActive()) {
                                playerService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }


                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });


                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                // Rows are redrawn so none keeps showing a playing or paused state from a list
                // that is no longer active.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to write the JSON file; the
     * manager reads the playlist set on the line before the service starts, so that order must
     * stay.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.TorteTro.Audio461442.PlaylistManager.action.SAVE", null, this, Audio461442_PlaylistManager.class);


        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461442_playlist.json");

        Audio461442_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }


    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops the blink and
     * leaves the label visible, whatever phase the blink ended in.
     */
    private void resetBlink() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row tap from the adapter; negative positions are ignored, and each accepted tap plays the
     * row and logs a play event.
     */
    @Override
    public void onTrackClick(int position) {

        if (position < 0) {
            return;
        }

        playTrackAt(position);


        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio461442");
    }

    /**
     * Builds a row's long-press menu. The item id carries the row position and the group id the
     * action, which is how onContextItemSelected decodes a choice. Rows outside the playlist get
     * no items; a null item still gets the sound and share entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as its flag, matching the check in
            // setItemAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461442_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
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

    /**
     * Delegates to the shared parentHelper with the fixed "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Handles the return from the write-settings screen opened with request code 50. The result
     * code is not used; canWriteSettings is checked again instead. With permission the chain
     * continues to the storage step, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // We have been granted write settings permission, so now set the sound.
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        requestStoragePermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    // We weren't granted permission. Reset state.
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands this screen's playlist to the service and
     * sends the current index, or 0 without a playlist. Previous and next go to the service only
     * when it plays this playlist; otherwise they just move the local selection and redraw the
     * rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("com.TorteTro.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio461442");
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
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
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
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
                }
            }
        }
    }

    /**
     * Decodes a long-press choice: the item id is the row position and the group id the action.
     * The three sound groups check write-settings access first and pass request codes 1, 2 or 3.
     * Track info only stores the item and shows the progress dialog, whose onPrepareDialog starts
     * the fetch. Download groups use the bound cache service or fall back to intents. Handled
     * groups return true; unknown groups and position -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case MENU_GROUP_SHARE_TRACK:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String description = describeItem(audioItem);

                            // describeItem wraps even an empty description in the listening_to
                            // string, so this fallback to the app name only runs when that wrapped
                            // text is itself empty.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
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
                break;

            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS_TRACK_INFO);
                    }
                }
                break;

            default:
                switch (group) {
                    case MENU_GROUP_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);

                            if (selectedItem != null) {
                                if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                    // Distinct request codes keep separate PendingIntents apart;
                                    // reusing a code with an equal intent would return the
                                    // existing PendingIntent instead of a new one.
                                    int notificationId = IdGenerator.next();

                                    Playlist selectedPlaylist = playlist;
                                    String selectedTitle = selectedItem.title;

                                    // Play intent that the cache fires after the download
                                    // completes; it names the playlist by id and carries a pending
                                    // load intent so the service can reload the list if needed.
                                    Intent intent = new Intent("com.TorteTro.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.TorteTro.extra.TRACK_INDEX", position);
                                    intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);


                                    if (selectedPlaylist != null) {
                                        intent.putExtra("com.TorteTro.extra.PLAYLIST_ID", selectedPlaylist.id);
                                    }
                                    intent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX", Audio461442_PlaylistManager.getPackagePrefix());
                                    if (selectedTitle != null && !selectedTitle.isEmpty()) {
                                        intent.putExtra("com.TorteTro.extra.TITLE", selectedTitle);
                                    }

                                    Intent loadIntent = Audio461442_PlaylistManager.createLoadIntent(this, "Audio461442_playlist.json");
                                    intent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                    PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, intent, 0);

                                    if (pendingIntent != null) {
                                        if (cacheService != null) {
                                            // A bound cache service starts the download directly;
                                            // otherwise a DOWNLOAD intent with AUTOPLAY true
                                            // carries the same pending play intent.
                                            cacheService.download(selectedItem.uri, false, true, pendingIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", selectedItem.uri);
                                            downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                        }

                                        eventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.logEvent("Audio", "Play", "Audio461442");
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;

                    case MENU_GROUP_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);

                            if (selectedItem != null) {
                                if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                    Intent intent;

                                    if (cacheService != null) {
                                        cacheService.queueDownload(selectedItem.uri);
                                    } else {
                                        intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.TorteTro.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;

                    case MENU_GROUP_CANCEL_DOWNLOAD:
                        // Cancelling needs a bound cache service; without one the choice is
                        // accepted but does nothing.
                        if (playlist != null && cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(position);

                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;

                    case MENU_GROUP_PLAY:
                    case MENU_GROUP_STREAM:
                        playTrackAt(position);

                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio461442");
                        break;

                    case MENU_GROUP_DELETE_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);

                            if (selectedItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteFromCache(selectedItem.uri);
                                } else {
                                    Intent intent = new Intent("com.TorteTro.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.TorteTro.extra.FROM_URI", selectedItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    case MENU_GROUP_PAUSE:
                        // Pause and stop only act when the long-pressed row is the service's
                        // current track on this same playlist.
                        if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            playerService.startPosition = 0;
                            playerService.setAutoResume(false);
                            Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                        break;

                    case MENU_GROUP_STOP:
                        if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            playerService.startPosition = 0;
                            playerService.setAutoResume(false);
                            Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                        break;

                    case MENU_GROUP_REWIND:
                        if (playerService != null && playlist != null) {
                            boolean changed = false;

                            // Rewinding the current track seeks the player to 0 as well; for other
                            // rows only the cache service's stored size for the uri is reset, and
                            // only when the service is bound.
                            if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                playerService.startPosition = 0;
                                playerService.setAutoResume(false);

                                playerService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setSize(playlist.getUri(position), 0);
                                }

                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(position), 0);
                                changed = true;
                            }

                            // Rows are redrawn only when something changed, so a rewind without a
                            // cache service on a non-current row leaves the list untouched.
                            if (changed) {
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
                break;
        }

        return true;
    }


    /**
     * Sets up the screen in order: controls inflated from a stub and wired to onClick, list and
     * layout manager, saved state, autoplay extra, then the playlist. When the manager is idle a
     * non-expandable playlist is built from the resource arrays at once and an expandable one is
     * loaded from file; when it is busy the result arrives by broadcast. Volume keys, ad, rotation
     * and colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio461442_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking a new one from
            // the stub.
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when the saved state holds an item whose track info was still being fetched.
        boolean pendingRestore = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            pendingRestore = pendingItem != null;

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

            // Restored so a refresh animation interrupted by recreation starts again once the menu
            // is built.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here, so only code that later sets it can make refreshList or the service
        // connection start track 0.
        refreshPending = false;
        if (!Audio461442_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461442_track_types, R.array.Audio461442_track_files);

            // A fixed list needs no manager: the expander reads the four resource arrays directly
            // and refreshList shows the result.
            if (!(playlistExpandable)) {


                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio461442/playlist_20";


                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio461442_track_files, R.array.Audio461442_track_titles, R.array.Audio461442_track_descriptions, R.array.Audio461442_track_types);
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            } else {
                needsRefresh = true;

                // The maximum age is one day in the normal case and 0 while restoring a track info
                // dialog or fetch. Example: a fresh launch asks for a file at most 86400000 ms
                // old.
                long status = (!(trackInfoShowing) && !(pendingRestore)) ? MILLISECONDS_PER_DAY : 0;

                loadPlaylist(status);
            }
        } else {
            // With saved state the flags restored above are kept; only a fresh start recomputes
            // whether a refresh action is needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio461442_track_types, R.array.Audio461442_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Audio461442_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the colours from the toolbar theme; onToolbarSwatchReady calls this again
        // with a real colour.
        applyThemeColors(-1);
    }

    /**
     * Builds the two dialogs. The info dialog inflates trackInfoView, which onPrepareDialog fills,
     * and both OK and cancel clear trackInfoShowing. The progress dialog is indeterminate;
     * cancelling it while a task runs cancels the task and removes the dialog, so the next request
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:


                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                });

                dialog = builder.create();
                break;

            case DIALOG_PROGRESS_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;


            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. The share item becomes a toolbar action or is removed, and the
     * refresh item is kept only when needsRefresh is set, replaying a spinning animation requested
     * before the menu existed.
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

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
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
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        playerService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar and menu items. Refresh saves the scroll position first so refreshList can
     * restore it after expansion. Share builds its text from the service's now-playing text when
     * the service has a track, adding the uri for a remote item, otherwise from the local current
     * item, falling back to the app name. Unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio461442");
                handled = true;
                break;

            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String trackTitle = "";
                if (playerService != null && playerService.hasTrack()) {
                    trackTitle = playerService.getNowPlayingText();

                    // The "no track" text and empty text are not shared as a song title; the
                    // fallback below supplies text instead.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    } else {
                        trackTitle = "";
                    }

                    AudioItem currentItem = playerService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }

                        trackTitle += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackTitle = describeItem(currentItem);
                    }
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (playerService != null) {
                    Intent serviceIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause so it survives both leaving the screen and
     * refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, station status, description) shows
     * its heading, divider and text when its field is non-empty and hides all three otherwise. For
     * the progress dialog it starts the right metadata task for pendingItem, or removes the dialog
     * when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(trackTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the newly set text has been laid
                                // out; scrolling earlier would be clamped to the old content
                                // height.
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
                break;

            case DIALOG_PROGRESS_TRACK_INFO:
                final AudioItem itemTaskToRun = pendingItem;

                if (itemTaskToRun != null) {
                    boolean trackIsStream = itemTaskToRun.type.isLiveStream();

                    // Live streams are fetched only when isNewStatusHtml reports the uri as new;
                    // otherwise the dialog opens at once with empty info, which showTrackInfo
                    // treats as no metadata.
                    if (trackIsStream) {
                        if (isNewStatusHtml(itemTaskToRun.uri)) {
                            pendingItem = itemTaskToRun;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(itemTaskToRun, info);
                                }
                            };

                            // TrackLoader is kept in pendingTask so cancelling the progress dialog
                            // can stop it.
                            TrackLoader loader = new TrackLoader(callback);
                            pendingTask = loader;
                            loader.execute(new String[]{itemTaskToRun.uri});
                        } else {
                            showTrackInfo(itemTaskToRun, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = itemTaskToRun;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(itemTaskToRun, info);
                            }
                        };

                        // Bundled assets are read through an AssetFileDescriptor; other non-stream
                        // items go to StreamInfoTask with their uri.
                        boolean isLocal = itemTaskToRun.isAsset();
                        if (isLocal) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;

                            try {
                                String assetPathname = itemTaskToRun.uri;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves the uri unchanged.
                                String assetFolder = (playlist != null) ? playlist.folder : "Audio461442/playlist_20";

                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPathname = assetFolder + "/" + assetPathname;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(assetPathname);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    // Posted so the dialog is removed after this onPrepareDialog
                                    // call and the showDialog that triggered it have finished.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                            showTrackInfo(itemTaskToRun, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{itemTaskToRun.uri});
                        }
                    }
                } else {
                    // No pending item, as when the dialog was restored without one; the dialog is
                    // removed after this prepare pass returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, read through the
     * same preference-first getters the buttons use.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Result of the storage request for codes 1 to 3; a grant sets the stored item as the matching
     * sound, a denial does nothing. Pending state is reset for every code, including ones passed
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset state
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Coming back to an expandable playlist refreshes the ad and resyncs with the manager's last
     * status: EXPANDED triggers a new expansion, SAVED a load of a file at most a day old; any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio461442_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = MILLISECONDS_PER_DAY;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back. The dialog's scroll offset is taken from the live
     * view only while the dialog is showing; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastStatusHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        outState.putBoolean("NeedRefreshAction", needsRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the playback service unless a binding exists or is pending, then registers the
     * three local receivers when they are not already registered. updateSeekBar runs before the
     * binding completes, so the UI first shows the unbound state until onServiceConnected updates
     * it.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!(playerBound) && !(bindRequested)) {
            bindRequested = true;

            Intent intent = new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
            filter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            filter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            filter.addAction("com.TorteTro.broadcast.ERROR");

            // The default category is added to each filter because it is listed among the filter's
            // categories.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }


        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TorteTro.Audio461442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TorteTro.Audio461442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TorteTro.Audio461442.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TorteTro.Audio461442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.TorteTro.Audio461442.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio461442.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds the player,
     * unregisters all three receivers, forgets cached views that are looked up again later, and
     * stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it.
        if (playlistExpandable && !Audio461442_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }


        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is cleared only together with an actual unbind.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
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

        // Dropped so the next lookup after restart finds the current views.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A real toolbar colour also becomes the music controls background; the primary dark colour,
     * possibly -1, drives applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int primaryDarkColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryDarkColor);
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

            boolean isSet = "com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean isError = "com.TorteTro.SetRingtoneService.ERROR".equals(action);


        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Reacts to the playlist manager. For LOADED and EXPANDED it adopts the manager's current
     * playlist, forces the saved shuffle and repeat modes onto it, hands it to the service through
     * applyPlaylist and redraws. NOT_LOADED falls back to expanding, and an ERROR broadcast
     * carrying ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean restart = false;
            boolean loaded = "com.TorteTro.Audio461442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (loaded) {
                // Computed before playlist is replaced: the service should take the new list when
                // it has none or holds the same playlist as the old local one.
                restart = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio461442_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Saved preferences override the modes stored in the manager's file, so user
                    // choices survive a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;


                    applyPlaylist(playlist);


                    refreshList();
                    updateModeIndicators();
                    // Writes the list back so the file carries the modes just applied.
                    savePlaylist();

                    if (restart) {
                        playerService.setPlaylist(playlist);
                        // Repeated after applyPlaylist, which returns early in some cases, so a
                        // service on the old copy of this list always ends up on the new one.
                        playerService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (playerService != null && isPlaylistActive()) {
                        if (playerService.getState() == AudioService.PlayerState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.TorteTro.Audio461442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.TorteTro.Audio461442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                restart = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio461442_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;


                    applyPlaylist(playlist);


                    refreshList();
                    updateModeIndicators();

                    if (restart) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.TorteTro.Audio461442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.TorteTro.Audio461442.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf maps the extra back to the enum; only ERROR_EXPANDING has an effect
                    // here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }


    /**
     * Mirrors playback broadcasts into the UI, ignoring all of them unless the service plays this
     * screen's playlist. State changes set the buttons, blink and title; position updates move the
     * bar; now-playing text and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.TorteTro.extra.STATE");
                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);
                switch (playerState) {
                    // Preparing shows the service's text, hands true to updatePlayPauseButtons so
                    // pause shows, stops any blink and zeroes the position before the track
                    // starts.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        resetBlink();

                        // A stopped track clears a real title, but a "no track" title is left as
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // A pause shows play and starts the elapsed-time blink that resetBlink later
                    // ends.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                }

                // Rows are redrawn after every state change so the playing row shows its new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");

                // Empty text becomes "no track"; real text is blanked when the service is stopped
                // and a real title is shown, the same rule the Stopped state applies.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (playerService != null && playerService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            } else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with
     * playback. The activity field has to be assigned before execute, because doInBackground
     * dereferences it. A true result means some record changed, and onPostExecute then redraws the
     * list rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio461442 activity;

        @Override
        protected Object doInBackground(Object... args) {
            boolean dirty = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // cacheEnabled decides whether cached files may be used at all. shouldDownload
                // decides whether queued downloads may start.
                boolean cacheEnabled = NetworkState.canUseCache();
                // cacheEnabled decides whether files on disk count as downloaded; shouldDownload
                // decides whether queued entries are queued again.
                boolean shouldDownload = NetworkState.isConnected();

                if (activity.playerService != null) {
                    boolean playlistMatch = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());

                    AudioItem currentItem;
                    if (playlistMatch) {
                        currentItem = activity.playerService.getCurrentItem();
                    } else {
                        // With another playlist playing, playlistMatch is false, so the
                        // current-track branches below cannot run whatever this value is.
                        currentItem = AudioItem.empty();
                    }


                    int len = activity.playlist.size();
                    // The loop checks isCancelled each round, so the cancel in onStop ends it
                    // between items.
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String trackUrl = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            if (activity.cacheService.hasItem(trackUrl)) {

                                CacheItem cacheItem = activity.cacheService.getItem(trackUrl);

                                if (cacheItem.downloaded) {
                                    // A record marked downloaded whose file is gone, or whose
                                    // cache may not be used, loses the flag. Example: flag true
                                    // but the file was deleted gives setDownloaded false and a
                                    // redraw.
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(trackUrl, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (shouldDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistMatch || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; any other player state leaves the
                            // record untouched.
                            if (playlistMatch && isCurrentTrack) {
                                CacheItem.CacheState cacheState;

                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.cacheService.setStatus(trackUrl, cacheState);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run; the continue statements skip
                    // records whose flags already match the files.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String trackUrl = item.uri;

                            if (activity.cacheService.hasItem(trackUrl)) {

                                CacheItem cacheItem = activity.cacheService.getItem(trackUrl);

                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setDownloaded(trackUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }

                                dirty = true;
                            }
                        }
                    }
                }
            }

            Boolean result = dirty;
            return result;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is a Boolean; rows are redrawn only when something changed,
            // the task was not cancelled and the list still exists.
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Keys in the named preferences file read by getPrefs.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCES = "com.TorteTro.AudioActivity";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;
    /**
     * Dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on them, so each must stay distinct,
     * and the item id within a group carries the row position.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_SHARE_TRACK = 4;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PLAY = 14;

    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_RINGTONE = 1;
}
