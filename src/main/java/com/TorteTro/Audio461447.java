/*
 * Shows one fixed audio playlist in a RecyclerView and drives a bound AudioService through direct
 * calls and action intents, with an AudioCacheService used when it is connected. onStart binds the
 * player and registers three local broadcast receivers, and onStop saves, unbinds and unregisters
 * them. The playlist is either built straight from resource arrays or loaded and expanded by
 * Audio461447_PlaylistManager. Its broadcasts replace the playlist field, sync it into the service
 * and rebuild the list. Player broadcasts and a one-second polling runnable keep the seek bar,
 * times, title, blinking and play/pause buttons current. Context menu groups lead to sound setting
 * behind permission flows, sharing, track info dialogs and cache actions, while shuffle and repeat
 * choices persist in shared preferences.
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

public class Audio461447 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Listens for the two results of SetRingtoneService. onStart registers it with the local
     * broadcast manager and onStop unregisters it, so results that arrive while the activity is
     * stopped are not seen here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both recognised actions are matched here without any further change to the screen,
            // and any other action falls through with no effect.
            String action = intent.getAction();
            if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's outcomes. A loaded or expanded playlist replaces the playlist
     * field but keeps the repeat and shuffle modes in effect before the swap. A not-loaded result
     * falls back to expanding from resources, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.TorteTro.Audio461447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode previousRepeatMode;
                Playlist.ShuffleMode previousShuffleMode;
                // Computed before the playlist field is replaced, because the comparison has to
                // use the old playlist. It is true only when the service is bound and either holds
                // no playlist or holds one that isSamePlaylist matches with ours. When the service
                // is playing another screen's playlist it stays false, so that queue is left
                // alone.
                boolean adjustQueue = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));

                // getRepeatMode and getShuffleMode fall back to the playlist field when no
                // preference is read, so they must be sampled before the field points at the new
                // object, whose modes may differ.
                previousRepeatMode = getRepeatMode();
                previousShuffleMode = getShuffleMode();

                // The manager hands its result over through this static slot, which expandPlaylist
                // and savePlaylistFile also fill. A null result leaves the list, the service and
                // the UI untouched.
                Playlist newPlaylist = Audio461447_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    // Runs before the adapter sees the new object, so the service's current track
                    // index and player state are copied into it first and the highlighted row
                    // matches what is playing.
                    syncPlaylist(playlist);

                    refreshList();
                    applyModes();

                    // Writes the freshly loaded playlist back through the manager so the stored
                    // file carries the modes applied just above.
                    savePlaylistFile();

                    if (adjustQueue) {
                        audioService.setPlaylist(playlist);
                        // Resetting startPosition makes a later play start the track from its
                        // beginning rather than from a remembered offset.
                        audioService.startPosition = 0;
                    }

                    // refreshPlaybackUi never starts blinking itself, so a paused player needs the
                    // extra check here to resume the blinking time display.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.TorteTro.Audio461447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the playlist is rebuilt from the resource arrays.
                // That request ends in a PLAYLIST_EXPANDED broadcast, or in ERROR with status
                // ERROR_EXPANDING.
                expandPlaylist();
            } else if ("com.TorteTro.Audio461447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as the loaded case but without a save here, because
                // expandPlaylist already asked the manager to save after expanding. The spinner
                // stops even when no playlist came back.
                Playlist.RepeatMode previousRepeatMode;
                Playlist.ShuffleMode previousShuffleMode;
                boolean adjustQueue = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));

                previousRepeatMode = getRepeatMode();
                previousShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio461447_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncPlaylist(playlist);

                    refreshList();
                    applyModes();

                    if (adjustQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpin();
            } else if ("com.TorteTro.Audio461447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.TorteTro.Audio461447.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name, and valueOf needs it to match a
                // PlaylistStatus constant exactly. Only ERROR_EXPANDING leads to an action,
                // stopping the spinner that expandPlaylist started.
                String statusString = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns player broadcasts into control updates: state changes, position ticks, now-playing
     * text and error messages. onStart registers it for five actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the bound service is on this activity's playlist.
            // This keeps another screen's playback from moving these controls, and also covers the
            // time before the service connects.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.TorteTro.extra.STATE");
                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                // The state comes as a PlayerState name, and valueOf requires an exact match with
                // one of the constants.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // A new track is loading. The title is taken from the service, and the pause
                    // button is shown because this playlist is known to be active. The time and
                    // seek position are reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // A track title is blanked on stop, but the no_track text is left in place, so
                    // an idle screen keeps showing that message.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh sets the seek bar maximum and restarts the one-second
                    // progress polling, which ends on its own when the player stops.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        break;
                    // The play button returns and the current time starts blinking, until the next
                    // Preparing, Stopped or Playing state calls resetBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar maximum that refreshPlaybackUi
                // takes from getDuration. TimeFormatter turns it into the clock text.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormatter.format(value));
                }
            } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. Non-empty text is still
                // blanked while the player is stopped and the title is not already no_track, which
                // matches what the Stopped case does.
                if (value != null && value.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        value = "";
                    }
                } else {
                    value = getString(R.string.no_track);
                }
                setTrackTitle(value);
            } else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
                // Error text takes the title slot, and setTrackTitle also stores it in statusText,
                // so it survives instance state saving.
                String message = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist URI with the
     * files on disk and with the live player. The activity field must be set before execute
     * because doInBackground dereferences it at once. The Boolean result tells onPostExecute
     * whether the list needs redrawing.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio461447 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changes = false;

            // Without a playlist and a connected cache service there is nothing to reconcile, and
            // the result stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // cacheEnabled decides whether downloaded files may count as valid. autoDownload
                // allows queued entries to be sent to the downloader again.
                boolean cacheEnabled = NetworkState.canUseCache();
                boolean autoDownload = NetworkState.isConnected();
                CacheItem item;
                CacheItem.CacheState state;
                String uri;
                boolean currentItem;
                boolean match;
                AudioItem sourceItem;
                int n, i;

                if (activity.audioService != null) {
                    // currentItem says whether the service holds this playlist. sourceItem is the
                    // service's current item in that case, otherwise AudioItem.empty(), so
                    // isSameTrack always has a non-null item to compare with.
                    currentItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    sourceItem = currentItem ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    n = activity.playlist.size();
                    for (i = 0; i < n; ++i) {
                        // Checked once per row, so cancel(true) from onStop stops a long pass
                        // partway instead of finishing it.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem ae = activity.playlist.getItem(i);
                        if (ae != null) {
                            uri = ae.uri;
                            match = ae.isSameTrack(sourceItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                item = activity.audioCacheService.getItem(uri);
                                // The downloaded flag and the DOWNLOADED state are brought back
                                // into agreement. Example: flag set but file deleted, so the flag
                                // is cleared. State DOWNLOADED with flag unset and file present,
                                // so the flag is set. State DOWNLOADED with no file, so the state
                                // drops to NONE.
                                if (item.downloaded) {
                                    if (!cacheEnabled || !activity.isCachedFile(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changes = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }

                                state = item.state;
                                // With a network connection, queued remote entries are queued
                                // again, but live streams are skipped because they have no finite
                                // file to download.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (ae.isRemote() && !ae.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(ae.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!currentItem || !match) {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }
                            // This runs whether or not the cache service had an entry for the URI.
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged in any other
                            // state.
                            if (currentItem && match) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changes = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks can be made, so no PLAYING,
                    // STREAMING or PAUSED statuses are set or cleared on this path.
                    n = activity.playlist.size();
                    for (i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem ae = activity.playlist.getItem(i);
                        if (ae != null) {
                            uri = ae.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                item = activity.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    if (!cacheEnabled || !activity.isCachedFile(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changes = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return Boolean.valueOf(changes);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground. Its Boolean is unboxed here, and every
         * path of doInBackground returns one.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changes = ((Boolean) result).booleanValue();

            // A cancelled task skips the redraw, and the list is redrawn only when some record
            // changed.
            if (!isCancelled()) {
                if (changes && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code used in onActivityResult. It stays clear of the storage permission request
     * codes 1 to 3, which reuse the pendingType values.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity and queried only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the app name id has not been resolved yet; onCreate fills it in once.
     */
    int appNameId = -1;
    /**
     * Set by cacheConnection. audioCacheService can be null, so the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcast;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private Audio461447.CacheUpdateTask cacheUpdateTask;
    private AudioCacheApi cacheApi;
    /**
     * pendingType holds 1 for ringtone, 2 for notification or 3 for alarm, and pendingItemIndex
     * holds the playlist row. Together they remember a sound-setting request that is waiting on a
     * permission step. -1 in either means none, and each outcome of those steps resets both.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds.
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with its icon, and when false it is
     * removed from the options menu.
     */
    private boolean shareAsAction = true;
    /**
     * The list this screen shows. After onServiceConnected it may be the very object the service
     * holds, so changes to index or modes are then visible to both.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * bindRequested stops a second bindService call between the request and the connection
     * callback. onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These view references are looked up lazily and set back to null in onStop or playTrack, so
     * later helpers look them up again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Exists only while the options menu holds a refresh item. startRefreshSpin and
     * stopRefreshSpin expand or collapse its action view.
     */
    private MenuItem refreshItem;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * refreshNeeded means the playlist can be refreshed online and the refresh item should stay.
     * progressWhenReady records a spin request made before the menu existed. playlistExpandable
     * says whether the resource tracks can be expanded. All three are kept across instance state
     * saving.
     */
    private boolean refreshNeeded;
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    private Toast toast = null;
    /**
     * Set when a configuration-change instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * The list position, player state and current track keys are stored with getPreferences, which
     * is private to this activity. The shuffle and repeat keys use the AUDIO_PREFS file instead.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * The track info dialog content is kept in fields so onPrepareDialog can fill the dialog and
     * onSaveInstanceState can carry it across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose track info is being fetched. It is non-null only between the context menu
     * choice and the fetch finishing or being cancelled, and it is saved as a parcelable so a
     * recreated activity can restart the fetch.
     */
    AudioItem pendingItem;
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    /**
     * Holds the URI of a live stream whose info lookup returned the empty result, so the next
     * request for it shows empty info at once. It is volatile because the TrackLoader listener
     * writes it from its callback.
     */
    volatile String lastBad7Html;
    private static final String EXTRA_LAST_BAD7_HTML = "LastBad7Html";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_AVAILABLE_ONLINE = "PlaylistIsExpandable";
    private static final String AUDIO_PREFS = "com.TorteTro.AudioActivity";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * refreshList or by onServiceConnected.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean autoPlayPending;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Placeholder tints until applyToolbarTheme runs from onCreate and sets both colors from the
     * theme or the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Mirrors the title text even when the view is missing. It is saved with the instance state
     * and compared with no_track to decide whether the title should be replaced.
     */
    private String statusText;
    private boolean blinkVisible = false;
    /**
     * Each tick of the timer swaps the current-time view between visible and invisible, so the
     * paused position flashes. resetBlinking stops the timer and leaves the view visible.
     */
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
     * Created with the activity on the main thread. Task callbacks post their dialog work through
     * it so the dialogs are handled on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Connects the bound AudioService to the screen. It takes the service instance, redraws the
     * controls, agrees on one shared playlist and then carries out any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the binder's serviceRef. The null checks further down
            // cover the case where get returns nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // If the service already has a non-empty playlist that isSamePlaylist matches, the
                // activity adopts the service's object so the current index and state are shared.
                // If the service has none, or an empty one, ours is handed over. If it holds a
                // different playlist, neither side changes.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A specific requested row wins over autoPlayPending, which plays from row 0.
                // Unlike refreshList, this path starts playback without checking whether the
                // player is already busy.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn once the service exists, because getRepeatMode and
            // getShuffleMode may fall back to the service when no playlist is set.
            applyModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at the shared cache file, and the records of this
     * activity's own cache file are merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio461447_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the connection also drops cacheApi, while audioCacheService keeps its last
            // value.
            cacheApi = null;
        }
    };
    /**
     * Polls the player for the current position and reschedules itself after 1000 ms for as long
     * as the service reports playing. onStop sets seekBar to null, which ends the loop on the next
     * tick. A position of -1 shows 0:00, and ProgressBar clamps the negative progress to 0.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Looks the seek bar up again when onStop or a fresh start left the field null. The time text
     * is reset even when no seek bar is found.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Redraws both indicators from the effective modes, which come from preferences first, then
     * the playlist, then the service.
     */
    private void applyModes() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds share text from an item's tags. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". A remote item then gets a space and its URI appended. Without
     * a title only the URI is used. The result always goes through the listening_to format.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * If storage write permission is missing, the user either sees a rationale dialog first or
     * gets the system request right away. The request code is the type (1 to 3), so
     * onRequestPermissionsResult can tell which sound was asked for. If permission is already
     * granted, the type maps to a RingtoneManager constant and the pending values are cleared.
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio461447.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            int soundType;
            // Only types 1 to 3 lead to setSoundAs, and any other value is ignored apart from
            // clearing the pending values.
            switch (type) {
                case 1:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setSoundAs(itemIndex, soundType);
                    break;
                case 2:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setSoundAs(itemIndex, soundType);
                    break;
                case 3:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setSoundAs(itemIndex, soundType);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored JSON playlist. The max age in
     * milliseconds decides how old a stored copy may be. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED through PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.TorteTro.Audio461447.PlaylistManager.action.LOAD", null,
                this, Audio461447_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461447_playlist.json");
        intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for an item. Non-empty info adds the stream's song title under the
     * item title, separated by two line separators, and builds a five-line server block with
     * status, listeners, peak, maximum and bitrate. The test against TrackInfo2.empty() compares
     * references, so only that instance counts as empty. Artist, album and year are cleared for
     * callers to fill.
     */
    private void fillTrackInfo(AudioItem context, TrackInfo2 trackInfo) {
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = context.title + lineSeparator + lineSeparator
                        + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = context.title;
            }

            trackInfoShoutcast = getString(
                    trackInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = context.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = context.description;
    }

    /**
     * Called from task listener callbacks. Clearing trackInfoTask and pendingItem first keeps
     * onSaveInstanceState from saving a fetch that has already finished. The dialog swap is posted
     * to the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem context, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds it again through onCreateDialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(context, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(context.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent color, and SHUFFLE keeps the current icon
     * and switches to the active color. A missing indicator view is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles our playlist, then shuffles the service's playlist only when its order differs from
     * ours. When the two are the same object, as after onServiceConnected adopts it, the second
     * shuffle is skipped and the order is not churned twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist activePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = playlist != null ? !activePlaylist.hasSameOrder(playlist) : true;
                if (reshuffle) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name with commit, which writes synchronously.
                // loadShufflePref reads it back with valueOf.
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon in the accent color. ONE_TRACK uses the repeat-one icon, and
     * ALL_TRACKS uses the plain icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, the playlist and the preferences in that order, so
     * getRepeatMode reads the new value right away from the preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. A
     * dialog dismissed by back or an outside tap reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The play button is hidden only when playOrPause is true and the service is on this playlist,
     * and pause takes the opposite visibility. Example: passing true while another screen's
     * playlist plays still shows play here.
     */
    private void updatePlayPauseButtons(boolean playOrPause) {
        int visibility = playOrPause
                && isPlayingThisPlaylist() ? View.GONE : View.VISIBLE;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(
                    visibility != View.VISIBLE ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resolves a cache file name to a path through the cache service. It returns false when the
     * service is missing or the name is null or empty.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Despite its parameter name, callers pass a track URI. The result is false for null or for
     * the URI last recorded in lastBad7Html.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Opens the system screen where the user can let this package write settings. The pending
     * values wait for onActivityResult with WRITE_SETTINGS_REQUEST, and a negative answer or
     * cancel clears them.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.TorteTro"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands a fresh playlist to the service, carrying over its current track and player state. In
     * the receiver the playlist field already points at freshPlaylist when this runs, so the
     * isEqualTo test compares the service's list with the new one.
     */
    private void syncPlaylist(Playlist freshPlaylist) {
        if (audioService == null || freshPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.logState();
            // When the lists differ, the index is carried over only if isSamePlaylist links the
            // service's list to the fresh one. Otherwise the method returns and the service keeps
            // playing its own playlist.
            boolean samePlaylist = servicePlaylist.isEqualTo(playlist);
            if (!samePlaylist) {
                if (!servicePlaylist.isSamePlaylist(freshPlaylist)) {
                    return;
                }
                // The service's stored index is trusted only if its item is the item the service
                // reports as current. Otherwise the current item is looked up in the fresh list,
                // first as an item and then by URI. Example: a reordered list finds the track at
                // its new row.
                int currentTrack = servicePlaylist.getCurrentIndex();
                if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist
                        .getItem(currentTrack), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentTrack = freshPlaylist.indexOf(currentItem);
                        if (currentTrack == -1) {
                            currentTrack = freshPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentTrack = -1;
                    }
                }
                // An index of -1, or one outside the fresh list, leaves the fresh playlist's own
                // current index unchanged.
                if (freshPlaylist.isValidIndex(currentTrack)) {
                    freshPlaylist.setCurrentIndex(currentTrack);
                }
            }
            // The player state is copied into the playlist, which lets saveListPosition record it
            // under PREF_PLAYER_STATE.
            freshPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(freshPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * One Toast is reused, so quick indicator taps replace the text on screen instead of queueing
     * a toast for each tap.
     */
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
     * A customColor of -1 means the primary color of the themed toolbar context is used. Any other
     * value is used directly. The accent is then derived from the active color through the toolbar
     * theme, and both are applied as tints to the controls and indicators.
     */
    private void applyToolbarTheme(int customColor) {
        if (customColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeColor = customColor;
        }
        accentColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView previousButton = (ImageView) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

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
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid row, not a live stream,
     * and ringtones only on a device with a phone. If all pass, SetRingtoneService gets the item,
     * the playlist folder and the RingtoneManager type. Its result comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setSoundAs(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Makes the row current and starts the service's play action with that index. It needs both an
     * adapter item and a bound service, and otherwise only the playlist index moves. Setting
     * trackTitleView to null makes refreshPlaybackUi take the title from the service again.
     */
    private void playTrack(int trackIndex) {
        PlaylistAdapter adapter;
        AudioItem currentItem;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        currentItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            final Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            audioIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);

            startService(audioIntent);

            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected later redraws the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value. Callers only pass the three types handled here.
     */
    private String getSoundTypeName(int type) {
        int resourceId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resourceId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * no_track checks follow the last title that was set.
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

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
     * saved position. A pending autoplay starts only when the player is stopped, or paused on
     * another playlist. autoPlayTrack is consumed even when playback is skipped, for example while
     * another playlist is playing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio461447));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            Playlist activePlaylist;
            boolean sameList;
            if (autoPlayTrack >= 0) {
                activePlaylist = audioService.getPlaylist();
                sameList = playlist.isSamePlaylist(activePlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                activePlaylist = audioService.getPlaylist();
                sameList = playlist.isSamePlaylist(activePlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
    }

    /**
     * The stored preference wins. loadRepeatPref falls back to OFF when the key is missing, so the
     * playlist and service fallbacks apply only when no preferences object is available. An
     * unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        repeatMode = loadRepeatPref();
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
     * Same order as getRepeatMode: the preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        shuffleMode = loadShufflePref();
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

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs;

        prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Publishes a placeholder playlist with this id and the current modes, then asks the manager
     * to expand it from the four resource arrays and save it afterwards. The spinner started here
     * stops on PLAYLIST_EXPANDED or on ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.TorteTro.Audio461447.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio461447_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio461447/playlist_5";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio461447_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461447_track_files);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461447_track_titles);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461447_track_descriptions);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461447_track_types);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461447_playlist.json");
        intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpin();
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, along with the
     * playlist's player state and current index. It does nothing before the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and isSamePlaylist links it to the
     * service's playlist. Most of the UI updates depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE hides the
     * ringtone option.
     */
    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu does not exist yet, the request is remembered in progressWhenReady, and
     * onCreateOptionsMenu starts the spin once the refresh item is found.
     */
    private void startRefreshSpin() {
        progressWhenReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar again, then takes one of two paths. If this playlist is active, the
     * bar is enabled, its range, position, times and title come from the service, and polling
     * restarts if it plays. Otherwise everything is reset to an idle no_track display and the list
     * is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the view was reset, or the
                    // title is missing or shows no_track. This keeps an error message from being
                    // overwritten on every refresh.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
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
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek, and only while this playlist is active. The time
                        // label follows the thumb either way.
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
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

            resetBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to write the JSON file. The
     * manager answers with PLAYLIST_SAVED, which needs no action here.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.TorteTro.Audio461447.PlaylistManager.action.SAVE", null,
                this, Audio461447_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461447_playlist.json");

        Audio461447_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Needs the current-time view to have been looked up. Otherwise it returns without stopping
     * the timer.
     */
    private void resetBlinking() {
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row that has no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio461447");
    }

    /**
     * Each menu item's group id is the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id is the row. onContextItemSelected reads both. The ringtone entry is
     * added only on devices with a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem ae;

        if (playlist != null && playlist.isValidIndex(position)) {
            ae = playlist.getItem(position);
            if (ae != null) {
                menu.setHeaderTitle(ae.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461447_activity_title);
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

    /**
     * The parent check uses the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The user has returned from the write-settings screen. If the grant now holds, the saved
     * request goes through setSoundWithPermission again, which may still ask for storage
     * permission. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingType, pendingItemIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
                break;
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
     * Play restarts the playlist's current row through the service, using row 0 when there is no
     * playlist. Pause and stop go straight to the service. Previous and next move the service when
     * it plays this list, and otherwise only move the playlist's index. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View v) {
        int position;

        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent audioIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    position = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", position);
                    audioIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio461447");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    final Intent audioIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    final Intent audioIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    final Intent audioIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatMode();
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem ae;
        Intent intent = null;
        int id = item.getItemId();

        // Items without a row id are left to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids: 1-3 set sound, 4 share, 6 track info, 11-19 cache and playback actions.
        int group = item.getGroupId();
        switch (group) {
            // For groups 1 to 3 the write-settings grant is checked first. The storage permission
            // follows inside setSoundWithPermission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                // Shares text built from the row's tags, or the app name when that text is empty.
                // Missing rows or a missing playlist produce an error toast and nothing is shared.
                if (shareEnabled) {
                    if (playlist != null) {
                        ae = playlist.getItem(id);
                        if (ae != null) {
                            String listening = buildListeningText(ae);
                            if (listening.length() == 0) {
                                listening = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listening);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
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
            case 6:
                if (playlist != null) {
                    ae = playlist.getItem(id);
                    if (ae != null) {
                        // Remembering the item and showing the progress dialog starts the fetch,
                        // because onPrepareDialog reads pendingItem and chooses the lookup task.
                        pendingItem = ae;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    ae = playlist.getItem(id);
                    // Download-and-play is only offered for remote items that are not live
                    // streams. The play intent carries the row, playlist id, manager prefix and
                    // title, and a load PendingIntent lets the service reload this playlist file.
                    if (ae != null && ae.isRemote() && !ae.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntent matching ignores extras and otherwise the two could be
                        // treated as one.
                        int requestCode = IdGenerator.next();
                        Playlist onlineList = playlist;
                        String title = ae.title;
                        Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                        if (onlineList != null) {
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID",
                                    onlineList.id);
                        }
                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio461447_PlaylistManager.getNamePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.TorteTro.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio461447_PlaylistManager.createLoadIntent(this,
                                "Audio461447_playlist.json");
                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent downloadIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        // With a bound cache service the download is requested directly. Otherwise
                        // the service is started with a DOWNLOAD intent carrying the same autoplay
                        // PendingIntent.
                        if (downloadIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ae.uri, false, true,
                                        downloadIntent);
                            } else {
                                intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.TorteTro.extra.FROM_URI", ae.uri);
                                intent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                                intent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT",
                                        downloadIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio461447");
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
                    ae = playlist.getItem(id);
                    if (ae != null && ae.isRemote() && !ae.type.isLiveStream()) {
                        // Queues a plain download without autoplay, either directly or through a
                        // started cache service.
                        if (audioCacheService == null) {
                            intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.TorteTro.extra.FROM_URI", ae.uri);
                            intent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(ae.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    ae = playlist.getItem(id);
                    if (ae != null) {
                        audioCacheService.cancelDownload(ae.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio461447");
                break;
            case 16:
                // Pause and stop act only when the chosen row is the service's current track in
                // this playlist, so an action on another row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent audioIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent audioIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case 18:
                // Restarts the current track from zero when it is the chosen row, and zeroes the
                // cached size for the row's URI. For another row only the cached size is reset,
                // and only when the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(id), 0);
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
            case 19:
                // Deletes the row's cached file, either directly or through a started cache
                // service with a DELETE action.
                if (playlist != null) {
                    ae = playlist.getItem(id);
                    if (ae != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.TorteTro.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.TorteTro.extra.FROM_URI", ae.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFromCache(ae.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and the list, restores dialog and status state, and reads the autoplay
     * row. The playlist then comes from one of three places: a manager load, a direct build from
     * resources, or an operation the manager already has running. Listeners are wired before the
     * playlist exists, so taps before loading finishes find a null playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio461447_activity_title);
        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 lets the inflated layout keep its own id, so later lookups of
            // R.id.music_controls find the inflated controls.
            audioControls.setInflatedId(-1);
            View inflated = audioControls.inflate();
            if (inflated == null) {
                audioControls.setVisibility(View.GONE);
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // The layout must contain this RecyclerView, since it is used without a null check here
        // and in several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when a track info dialog was showing or being fetched.
        boolean trackInfoActive;
        Intent intent;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoActive;
            lastBad7Html = savedInstanceState.getString(EXTRA_LAST_BAD7_HTML);
            // A saved pending item means a fetch was in progress when the activity was destroyed.
            // That counts as an active dialog so the playlist load below is made with a zero
            // maximum age.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(
                    EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(EXTRA_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_AVAILABLE_ONLINE);
        } else {
            trackInfoActive = false;
        }

        intent = getIntent();
        if (intent != null) {
            // Only the autoplay row is kept from the launching intent, and autoPlayPending starts
            // false on every creation.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded with a maximum age of 24 × 60
        // × 60 × 1000 = 86,400,000 ms, one day, or 0 while track info was open. A playlist that
        // cannot be expanded is built directly from the resource arrays and shown at once.
        if (!Audio461447_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio461447_track_types, R.array.Audio461447_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = !showingTrackInfo && !trackInfoActive
                        ? 24 * 60 * 60 * 1000 : 0;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio461447/playlist_5";
                expander = expander.addTracks(this, R.array.Audio461447_track_files, R.array.Audio461447_track_titles, R.array.Audio461447_track_descriptions, R.array.Audio461447_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy its result will arrive by broadcast. Expandability is
            // recomputed only on a fresh start, because saved state already restored it, and the
            // spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio461447_track_types, R.array.Audio461447_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio461447_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme. onToolbarSwatchReady later applies them
        // again with the swatch color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            // The inflated view is kept in trackInfoView, because onPrepareDialog and
            // onSaveInstanceState look up its fields and scroll view. Both the OK button and
            // cancel clear showingTrackInfo.
            case TRACK_INFO_DIALOG:
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView = LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog. It does this only while a task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Both checks look at the same item, so the icon and always-show flag are set once the
        // item exists.
        if (shareAsAction) {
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

        // The refresh item stays only for refreshable playlists. A spin requested before the menu
        // existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpin();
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

    /**
     * Cancels any running lookup and drops the service reference. The managed dialogs are left to
     * the activity framework.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Shuffle choices return false here, so the superclass still sees the item. The repeat
        // choices count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                AudioItem ae;
                // With a loaded track, the share text is the service's now-playing text, unless
                // that is empty or no_track, plus the URI for remote items. Otherwise it is built
                // from the playlist's current row, and the app name is used when nothing else is
                // found.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    ae = audioService.getCurrentItem();
                    if (ae != null && ae.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += ae.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        ae = playlist.getCurrentItem();
                        text = buildListeningText(ae);
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // This item only shows a toast and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved before expanding, so refreshList can scroll back to it
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio461447");
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and current track each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, each section shows its
     * heading, line and text only when its field is non-empty. For the progress dialog it chooses
     * and starts the lookup task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView view;
        View item, item2;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled before showTrackInfo or a restore sets showingTrackInfo, or
                // before onCreateDialog has inflated the view.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                item = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (item != null) {
                        item.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                item = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (item != null) {
                        item.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                item = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (item != null) {
                        item.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                item = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (item != null) {
                        item.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                item2 = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (item2 != null) {
                        item2.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out, which
                        // restores the position saved in onSaveInstanceState.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (item2 != null) {
                        item2.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem current = pendingItem;
                if (current != null) {
                    // Live streams go to TrackLoader unless their URI is the one last recorded as
                    // returning empty info, in which case empty info is shown at once without
                    // another lookup.
                    if (current.type.isLiveStream()) {
                        if (isNewHtml(current.uri)) {
                            pendingItem = current;
                            TrackLoader liveTask = new TrackLoader(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    // Reference comparison with the empty instance records the URI
                                    // as empty through onBadHtml, so the next request for this
                                    // stream skips the lookup.
                                    if (info == TrackInfo2.empty()) {
                                        onBadHtml(current.uri);
                                    }
                                    showTrackInfo(current, info);
                                }

                                public void onBadHtml(String html) {
                                    lastBad7Html = html;
                                }
                            });
                            trackInfoTask = liveTask;
                            liveTask.execute(new String[]{current.uri});
                        } else {
                            showTrackInfo(current, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = current;
                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 info) {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            // The item's title and description are filled first.
                                            // Tag values read from the file then replace the
                                            // title, when it is non-empty, and set artist, album
                                            // and year.
                                            fillTrackInfo(current, null);
                                            if (info != null) {
                                                if (info.getSongTitle() != null && info.getSongTitle().length() > 0) {
                                                    trackInfoTitle = info.getSongTitle();
                                                }
                                                trackInfoArtist = info.artist;
                                                trackInfoAlbum = info.album;
                                                trackInfoYear = info.year;
                                            }
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };

                        if (current.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = current.uri;
                                // Asset paths are relative to the playlist folder, or to the fixed
                                // folder when there is no playlist. Example: folder
                                // "Audio461447/playlist_5" and URI "a.mp3" open
                                // "Audio461447/playlist_5/a.mp3".
                                String assetSubFolder = (playlist != null) ? playlist.folder : "Audio461447/playlist_5";
                                if (assetSubFolder != null && !"".equals(assetSubFolder)) {
                                    assetPath = assetSubFolder + "/" + assetPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{
                                        getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            fillTrackInfo(current, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Files that are neither assets nor live streams are read by
                            // StreamInfoTask from their URI with the same listener.
                            StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{current.uri});
                        }
                    }
                } else {
                    // With no item to look up, for example after recreation without a pending
                    // fetch, the progress dialog is removed instead of spinning forever.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setSoundWithPermission. A denial changes nothing, and the
        // pending values are cleared on every path.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * When the user returns to the screen, an expandable playlist is expanded again if the
     * manager's stored status is EXPANDED, or loaded with a one-day maximum age if it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio461447_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keeps the pending lookup, the recorded URI, the dialog content and the menu flags. The
     * scroll offset is read only while the info dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        View scroller;
        if (pendingItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(EXTRA_LAST_BAD7_HTML, lastBad7Html);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(EXTRA_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(EXTRA_PLAYLIST_AVAILABLE_ONLINE, playlistExpandable);

        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player with a START intent unless a bind is already active or requested. Each
     * receiver is registered only when its field is null, and onStop clears the fields, so
     * repeated starts do not register twice. A final refresh redraws the controls from whatever is
     * known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                final Intent audioIntent = new Intent(
                        "com.TorteTro.audio.action.START", null, this,
                        AudioService.class);
                audioIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        IntentFilter filter;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
            filter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            filter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            filter.addAction("com.TorteTro.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.TorteTro.Audio461447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TorteTro.Audio461447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TorteTro.Audio461447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TorteTro.Audio461447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TorteTro.Audio461447.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache pass, unbinds, unregisters all three receivers and drops the view
     * references so the next start looks them up again. The spinner is collapsed because the menu
     * may be rebuilt.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio461447_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchTextColor) {
        // A swatch color of -1 leaves the controls' background unchanged. swatchTextColor goes to
        // applyToolbarTheme, which treats -1 as the theme default.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies this screen's layout to the superclass, which must contain the ViewStub, the
     * RecyclerView and the ad container used in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
