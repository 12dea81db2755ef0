/*
 * Runs the screen for one fixed audio playlist: it shows the tracks in a RecyclerView, sends play,
 * pause, seek and skip requests to a bound AudioService as intents, and mirrors the player's state
 * in the music controls. The playlist is either built at once from resource arrays or loaded or
 * expanded by Audio461440_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver, while
 * AudioServiceReceiver updates the title, seek bar and buttons from player broadcasts, but only
 * while the service is playing this same playlist. onStart binds the player and registers the
 * local receivers, and onStop unbinds, unregisters and saves the playlist, so the shared fields
 * playlist and audioService are only current between those two calls. Shuffle and repeat modes
 * persist in SharedPreferences, and context menu groups lead to ringtone setting, sharing, track
 * info dialogs and cache actions.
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

import com.TorteTro.Playlist.RepeatMode;
import com.TorteTro.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the control buttons' click listener and as the adapter's track click and context menu
 * listener; refreshList passes this for both when it builds the PlaylistAdapter, so row taps come
 * back to onTrackClick and onCreateTrackContextMenu.
 */
public class Audio461440 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    // > Static Fields
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;

    /**
     * Registered in onStart for the player's STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * POSITION_CHANGED, TRACK_CHANGED and ERROR actions and unregistered in onStop, so it only
     * updates the controls while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // > Constructor
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service holds this activity's playlist, so
            // playback started from another list never changes the title, seek bar or buttons
            // shown here.
            if (! isPlayingPlaylist()) {
                return;
            }
            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.TorteTro.extra.STATE");
                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlayerState constant; Enum.valueOf
                // throws for any other string, and for null.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                // Preparing shows the pause button, takes the title from the service and resets
                // progress, so a new track never shows the previous track's position.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updateControls(true);
                    stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    shouldRefreshUi();
                    refreshPlaybackUi();
                    updateControls(true);
                    stopTitleBlink();
                    break;
                // Paused switches to the play button and starts blinking the current-time view;
                // the Preparing, Playing and Stopped branches all call stopTitleBlink to end it.
                case Paused:
                    updateControls(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                case Stopped:
                    // onStop sets seekBar to null, so a Stopped broadcast arriving before
                    // refreshPlaybackUi has run again looks the view up here before resetting it.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updateControls(false);
                    stopTitleBlink();
                    // The title is cleared on stop unless the "no track" text is showing, which is
                    // left in place.
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // After every state change all rows are rebound from the playlist; recyclerView
                // was assigned in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the position in the same units as the seek bar maximum,
                // which refreshPlaybackUi sets from getDuration, so it can be applied to the bar
                // as is.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    isDebugEnabled();
                }
            } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String titleText = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" string. A real text is replaced
                // by an empty title while the service is stopped and the title is not "no track";
                // for example, a stopped player sending a track name while the title shows an
                // error leaves a blank title.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
                // Errors from the player replace the title text; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the answers to the LOAD, EXPAND and SAVE requests that loadPlaylist, expandPlaylist
     * and savePlaylist send to Audio461440_PlaylistManager; registered in onStart and unregistered
     * in onStop like the player receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // > Constructor
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TorteTro.Audio461440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the bound service has no
                // playlist yet or is on the old one, in which case the service is moved to the new
                // list below. A service on some other list keeps it.
                boolean playNewList = (audioService != null && (audioService.getPlaylist() == null ||
                                       audioService.getPlaylist().isSamePlaylist(playlist)));
                // The current modes are captured first so the loaded list keeps the user's shuffle
                // and repeat choices instead of whatever values it was loaded with.
                RepeatMode existingRepeatMode = getRepeatMode();
                ShuffleMode existingShuffleMode = getShuffleMode();
                // The manager hands the result over through its static current playlist rather
                // than through the broadcast; a null result leaves everything unchanged.
                Playlist newPlaylist = Audio461440_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list straight back through the manager; the expanded path
                    // below does not, because expandPlaylist asks the manager to save after
                    // expanding.
                    savePlaylist();
                    // audioService is non-null whenever playNewList is true, since the flag
                    // requires it.
                    if (playNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldRefreshUi();
                    refreshPlaybackUi();
                    isDebugEnabled();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                    isCacheSyncEnabled();
                }
            } else if ("com.TorteTro.Audio461440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from the resource arrays,
                // which also starts the refresh animation.
                expandPlaylist();
            } else if ("com.TorteTro.Audio461440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the loaded path: decide whether to move the service before the
                // playlist field changes, then carry the current modes over.
                boolean playNewList = (audioService != null && (audioService.getPlaylist() == null ||
                                       audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode existingRepeatMode = getRepeatMode();
                ShuffleMode existingShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio461440_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playNewList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheSyncEnabled();
                }
                // Runs whether or not a playlist was returned, so the refresh animation always
                // ends once expansion reports back.
                stopRefreshAnimation();
            } else if ("com.TorteTro.Audio461440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.TorteTro.Audio461440.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error broadcast names a PlaylistStatus constant; only ERROR_EXPANDING acts,
                // ending the refresh animation started by expandPlaylist.
                String statusString
                    = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // > Constructor
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        // > Constructor
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.TorteTro.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles, on a background thread, each playlist item's record in audioCacheService with
     * the files on disk and with the player's current track, and returns whether any record
     * changed. It reads and writes fields of the activity passed in activity, which must be set
     * before execute, and onPostExecute redraws the list only when something changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio461440 activity;

        @Override
        protected final Object doInBackground(Object[] notUsed) {
            // Stays false when the playlist or the cache service is missing, so onPostExecute then
            // leaves the list alone.
            boolean found = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // cacheEnabled comes from NetworkState.canUseCache() and decides whether cached
                // files count as downloaded. cacheDownloadEnabled comes from isConnected() and
                // decides whether queued downloads are resumed.
                boolean cacheEnabled = NetworkState.canUseCache();
                boolean cacheDownloadEnabled = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // When this list isn't the one playing, the placeholder from AudioItem.empty()
                    // never decides anything: both checks that read isCurrentItem also require
                    // playlistIsPlaying.
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistIsPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    // The loop stops as soon as the task is cancelled, as onStop does; items
                    // already visited keep their updated records.
                    for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUriString = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(fromUriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUriString);
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded keeps the mark only while the
                                    // cache is usable and its cache file exists. Otherwise the
                                    // mark is cleared.
                                    if (! (cacheEnabled && activity.isCached(cacheItem.fileName))) {
                                        // For example, a track marked downloaded whose cache file
                                        // was deleted loses the mark, and the change is counted so
                                        // the row is redrawn.
                                        activity.audioCacheService.setDownloaded(fromUriString, false);
                                        found = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record whose state says DOWNLOADED but whose flag is unset
                                    // either gets the flag, when the file exists and the cache is
                                    // usable, or is reset to NONE; both count as changes.
                                    if (cacheEnabled && activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fromUriString, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUriString, CacheItem.CacheState.NONE);
                                    }
                                    found = true;
                                }
                                // The state is read after the downloaded checks above, from the
                                // same CacheItem object fetched for this item.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only while connected, and never for live
                                // streams or items that are not downloadable.
                                if (cacheDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (! playlistIsPlaying || ! isCurrentItem)) {
                                    // A record still marked PLAYING or STREAMING while it is not
                                    // the player's current track is set to STOPPED, so only the
                                    // current track shows an active playback state.
                                    activity.audioCacheService.setStatus(fromUriString, CacheItem.CacheState.STOPPED);
                                    found = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a player that is neither leaves
                            // the record and the changed flag untouched through continue.
                            if (playlistIsPlaying && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else {
                                    if (! activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(fromUriString, state);
                                found = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags are reconciled; no playback
                    // states are set, since there is no current track to compare with.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUriString = item.uri;
                            if (activity.audioCacheService.hasItem(fromUriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUriString);
                                // A downloaded record with its file present is skipped; a missing
                                // file or unusable cache clears the mark, and the shared found =
                                // true below counts it.
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(fromUriString, false);
                                } else {
                                    // Records neither downloaded nor in the DOWNLOADED state are
                                    // left as they are and do not count as changes.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fromUriString, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                found = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return found;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object foundObject) {
            // doInBackground always returns a boxed boolean, so this cast holds. Redraws happen
            // only if the task wasn't cancelled, something changed, and the list view exists.
            Boolean found = (Boolean) foundObject;
            if (! isCancelled() && found && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Fixed build-time switches
    private static boolean shouldRefreshUi() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        // Always false, so setAutoResume(isCacheSyncEnabled()) in onServiceConnected always
        // passes false.
        return false;
    }

    /**
     * Builds the share text for one track. Title "Rain", no album, artist "Waves" and year "2010"
     * give "Rain (Waves, 2010)"; with only a year it is "Rain (2010)". If isRemote() is
     * set, the URI follows after a space, and with no title the URI alone is used. The result
     * always goes through R.string.listening_to, even for a null item.
     */
    private String getListeningText(AudioItem item) {
        String listeningToText = "";
        if (item != null) {
            String titleText = item.title;
            if (titleText != null && titleText.length() > 0) {
                String albumText = item.album;
                String artistText = item.artist;
                String yearText = item.year;
                boolean hasAlbum = (albumText != null && albumText.length() > 0);
                boolean hasArtist = (artistText != null && artistText.length() > 0);
                boolean hasYear = (yearText != null && yearText.length() > 0);
                // Only non-empty fields take part; with none of album, artist or year the title
                // stands alone with no parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    titleText += " (";
                    // Album comes first, then artist, then year, separated by commas; for example
                    // title "Rain", album "Sea" and artist "Waves" give "Rain (Sea, Waves)".
                    if (hasAlbum) {
                        titleText += albumText;
                        if (hasArtist) {
                            titleText += ", " + artistText;
                        }
                        if (hasYear) {
                            titleText += ", " + yearText;
                        }
                    } else {
                        if (hasArtist) {
                            titleText += artistText;
                            if (hasYear) {
                                titleText += ", " + yearText;
                            }
                        } else {
                            if (hasYear) {
                                titleText += yearText;
                            }
                        }
                    }
                    titleText += ")";
                }
                // Remote items carry their URI after the title, so "Rain" at a remote URI becomes
                // "Rain " followed by that URI.
                if ( item.isRemote() ) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += item.uri;
                }
                listeningToText = titleText;
            } else {
                // Without a title the URI alone is used; with neither, the empty string goes into
                // R.string.listening_to.
                String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    listeningToText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningToText);
    }

    /**
     * Active modes are tinted with primaryColor and inactive ones with secondaryColor, the pair
     * set by applyThemeColors; nothing happens when the layout has no shuffle button.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIconView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIconView != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            // SHUFFLE only changes the tint and keeps whatever drawable the button already holds;
            // the other modes set the shuffle drawable again.
            case SHUFFLE:
                shuffleIconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF uses the plain repeat drawable in secondaryColor, ONE_TRACK the repeat-one drawable and
     * ALL_TRACKS the plain one, both in primaryColor; the last setColorFilter call on the view is
     * the one that applies.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Holds the last usable toolbar color from onToolbarSwatchReady; it is only written when the
     * swatch is not -1.
     */
    private int toolbarColor;
    /**
     * -1 means the app name resource is not resolved yet; onCreate resolves it once, and the share
     * actions use it as the fallback text.
     */
    int appNameId = -1;

    /**
     * Called through the AndromoActivity hook with colors taken from the toolbar; -1 means no
     * color was found, so the controls keep their background and applyThemeColors falls back to
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int darkMutedColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
             if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
             }
        }
        applyThemeColors(darkMutedColor);
    }

    /**
     * Both start as -1 - 0x20000000, which is 0xDFFFFFFF, and keep that value if applyThemeColors
     * is called with -1 and the toolbar_theme attribute resolves to 0.
     */
    private int primaryColor = -1 - 0x20000000;
    private int secondaryColor = -1 - 0x20000000;
    /**
     * Sets primaryColor either from the given color or, for -1, from the toolbar theme's primary
     * color, then derives secondaryColor from it through the toolbar theme, or makes it equal to
     * primaryColor when there is no theme. Play, pause, previous, next and both time texts get
     * primaryColor, and the shuffle and repeat icons get secondaryColor until updateShuffleIcon or
     * updateRepeatIcon mark them active.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext(this, theme) );
                primaryColor = textColor;
            }
        } else {
             primaryColor = textColor;
        }
        // secondaryColor must follow primaryColor here, since getSecondaryColor takes primaryColor
        // as its base.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext(this, theme), primaryColor );
        }

        // Each view is looked up and checked on its own, so layouts lacking some controls still
        // get the rest colored.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from the activity's own
     * getPreferences file that saveListPosition uses for the scroll position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.TorteTro.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Returns OFF when nothing is stored. A stored string that is not a RepeatMode name makes
     * valueOf throw, so only setRepeatMode should write the key.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * The fallbacks run only when getPrefs returns null; otherwise the stored value, or OFF, wins
     * even over the playlist's or service's own repeat mode.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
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
     * Stored under PLAYLIST_MODE, with SEQUENTIAL as the default when nothing has been saved.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * As with repeat, the stored mode takes precedence; the playlist, the service and then
     * SEQUENTIAL are consulted only without preferences.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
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
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. onCreate
     * passes 0 when a track info dialog was showing or being fetched, and the daily maximum
     * otherwise.
     */
    private void loadPlaylist(long maxAge) {
        // Load the playlist
        Intent loadIntent = new Intent("com.TorteTro.Audio461440.PlaylistManager.action.LOAD",
                null, this, Audio461440_PlaylistManager.class);
        loadIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461440_playlist.json");
        loadIntent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Applies the mode to both the activity's list and the service's list, refreshes the icon,
     * stores the mode and optionally shows a toast. Only SHUFFLE reorders anything; switching to
     * SEQUENTIAL only sets the mode field on both lists.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String logString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // When the service already holds a list in the same order as the freshly shuffled one, it
        // isn't shuffled again, so both lists keep the same order; onServiceConnected can make
        // both fields refer to one object.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (! servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        // commit writes synchronously, so the stored mode is in place before any later
        // getShuffleMode call reads it back.
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeString = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", modeString);
                // Menu callers pass null to skip the toast; the shuffle button passes the on or
                // off message.
                editor.commit();
            }
        }
        if (logString != null && logString.length() > 0) {
            showToast(logString);
        }
    }

    /**
     * Same sequence as setShuffleMode: service, playlist, icon, stored REPEAT_MODE, then the
     * optional toast. getRepeatMode reads the stored value back first, so the preference is what
     * later decisions use.
     */
    private void setRepeatMode(RepeatMode repeatMode, String logString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeString = repeatMode.name();
                editor.putString("REPEAT_MODE", modeString);
                editor.commit();
            }
        }
        if (logString != null && logString.length() > 0) {
            showToast(logString);
        }
    }

    /**
     * One Toast instance is reused; each call sets its text and shows it again instead of creating
     * a new toast per message.
     */
    private Toast toast = null;
    private void showToast(String logString) {
        if (logString != null && logString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(logString);
                toast.show();
            }
        }
    }

    /**
     * bindRequested stops onStart from calling bindService again while a bind is pending;
     * serviceBound is set in onServiceConnected. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches, all true here: they decide which context menu entries are added and
     * handled and whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissing
     * with back or outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClicked, DialogInterface.OnCancelListener cancelled) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okClicked)
            .setNegativeButton(android.R.string.cancel, okClicked)
            .setOnCancelListener(cancelled)
            .create()
            .show();
    }

    /**
     * type is 1 for ringtone, 2 for notification and 3 for alarm, as mapped in
     * setSoundAfterPermission. Both values are stored first, because the system settings screen
     * returns through onActivityResult, which picks them up again; declining or cancelling resets
     * both to -1.
     */
    private void requestSettingsPermission(final int type, final int index) {
        pendingPermissionCode = type;
        pendingTrack = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for the write-settings permission on Android M
                        // and later, scoped to this package by the package URI, and waits for the
                        // result under SET_RINGTONE_PERMISSION_RESULT.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.TorteTro"));
                        startActivityForResult(intent,SET_RINGTONE_PERMISSION_RESULT);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrack = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingTrack = -1;
                }
            });
    }

    /**
     * Second permission gate: after settings writing, external storage writing is needed. When it
     * is already granted the sound is set at once and the pending values cleared; otherwise the
     * request uses type as its request code, so onRequestPermissionsResult can tell ringtone,
     * notification and alarm apart.
     */
    private void setSoundAfterPermission(int type, int index) {
        pendingPermissionCode = type;
        pendingTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirmation dialog explains the
            // request first; otherwise permission is requested straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionCode holds the same value as type here, set at
                                // the start of the method.
                                ActivityCompat.requestPermissions(Audio461440.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1;
                            pendingTrack = -1;
                        }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the menu type to the RingtoneManager constant; for example type 2 becomes
            // TYPE_NOTIFICATION. Any other type does nothing.
            switch (type) {
            case 1:
                setSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and, for ringtones only, a phone service. Each failure shows a long
     * toast; success hands the item, the playlist folder and the type to SetRingtoneService, which
     * reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setSound(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams have no file to install, so they are refused with a message
                    // naming the sound type.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is refused on devices without a phone; notification and alarm
                        // sounds are still allowed there.
                        if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Callers in this class pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = -1;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so the method
     * returns true.
     */
    private boolean canWriteSettings() {
        boolean settingsWritable = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsWritable = Settings.System.canWrite(this);
        }
        return settingsWritable;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
     * device without telephony, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sound setting needs shared external storage in MEDIA_MOUNTED state; read-only or removed
     * storage fails this check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    // > Overrides

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes from the adapter are ignored; otherwise the track plays and a play
        // event is logged.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio461440");
    }

    /**
     * The group id encodes the action and the item id carries the track index, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm and 4
     * share. With no playlist or an invalid index no entries are added.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the switch and a phone, matching the check in
            // setSound.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets up the controls and the list, restores dialog and title state from the bundle, and
     * either requests the playlist from the manager or builds it directly. Binding to the player
     * and receiver registration happen later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers all receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio461440_activity_title);
        // The stub is inflated before the button lookups below, which cannot find views of an
        // uninflated stub. View.NO_ID leaves the inflated root's own id unchanged.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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
        // recyclerView is used without null checks in several places later, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row count changes don't resize the RecyclerView, so it can skip a layout pass when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Set when a track info fetch was in progress when the state was saved; it forces a fresh
        // playlist load with maxAge 0.
        boolean unknownType = false;

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        // Restores the track info dialog content, the title text, the refresh animation flag and
        // the playlist flags saved by onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_TRACK_INFO_ITEM);
            if (gettingTrackInfoItem != null) {
                unknownType = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The extra names a track index to start once both the playlist and the service are
            // ready; -1 means none, and onServiceConnected or refreshList consumes it and resets
            // it to -1.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // If the manager is idle, an expandable playlist is requested from it, and a plain one is
        // built here from the resource arrays. If the manager is busy, its pending result will
        // arrive through PlaylistManagerReceiver, so only the refresh flags and animation are set.
        if (! Audio461440_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461440_track_types, R.array.Audio461440_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // MAX_PLAYLIST_AGE is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAge = MAX_PLAYLIST_AGE;
                if (showingTrackInfo || unknownType) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used in expandPlaylist, so lists built either way carry one id.
                expander.id = "Audio461440/playlist_11";
                expander = expander
                    .addTracks(this, R.array.Audio461440_track_files, R.array.Audio461440_track_titles, R.array.Audio461440_track_descriptions, R.array.Audio461440_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // After recreation playlistExpandable and needRefresh already came from the bundle, so
            // they are only computed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio461440_track_types, R.array.Audio461440_track_files);
                if (playlistExpandable) {
                    needRefresh = true;
                }
            }
            if (Audio461440_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display dispInfo = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (dispInfo != null) {
            displayRotation = dispInfo.getRotation();
        }
        // Runs after the control stub has been inflated, so the play, pause and time views it
        // colors exist.
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461440_activity_title);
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

    /**
     * The settings screen's result code is not used; canWriteSettings is checked again, and the
     * pending action only continues when it was granted and both pending values are still set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case SET_RINGTONE_PERMISSION_RESULT:
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrack != -1) {
                    setSoundAfterPermission(pendingPermissionCode, pendingTrack);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrack = -1;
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
     * Play hands the activity's list to the service and starts its current index, pause and stop
     * send the service's actions, and shuffle and repeat change the stored modes. Nothing is sent
     * while the service is unbound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int startPosition = 0;
                    if (playlist != null) {
                        startPosition = playlist.getCurrentIndex();
                    }
                    // The track index is the playlist's current index, or 0 without a playlist;
                    // player type 0 is sent with every play intent built in this class.
                    playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", startPosition);
                    playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio461440");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only when it is playing this list; otherwise
                // only the local current index moves and the list is redrawn, without starting
                // playback.
                if ( isPlayingPlaylist() ) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if ( isPlayingPlaylist() ) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, announcing each new
                // mode in a toast.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id holds the track index and the group id the action, so one menu id space serves
     * every row. Handled groups return true; an id of -1 or an unknown group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch(groupId) {
            // Track info: the item is stored and the progress dialog shown; onPrepareDialog starts
            // the fetch for gettingTrackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Groups 1 to 3 first need permission to write system settings; without it, the
            // request flow remembers the type and track and resumes later.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermission(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Share builds plain text from getListeningText and uses the app name as fallback text
            // when that comes back empty.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String listeningToString = getListeningText(audioItem);
                            if (listeningToString.length() == 0) {
                                listeningToString = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningToString);
                        } else {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
                // Download then autoplay: a PendingIntent that plays this track through
                // AudioService is handed to the cache service to fire once the download is done.
                // Live streams and items that aren't downloadable are ignored.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
                            // IdGenerator supplies a separate request code for each PendingIntent,
                            // so the play intent and the nested playlist load intent don't replace
                            // each other or earlier ones.
                            int requestCode = IdGenerator.next();
                            Playlist expander = playlist;
                            String selectedName = selectedItem.title;
                            Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                            if (expander != null) {
                                playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", expander.id);
                            }
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio461440_PlaylistManager.getActionPrefix());
                            if (selectedName != null && ! selectedName.isEmpty()) {
                                playIntent.putExtra("com.TorteTro.extra.TITLE", selectedName);
                            }
                            // The play intent also carries a PendingIntent that loads the saved
                            // playlist file, along with the playlist id and the manager's action
                            // prefix.
                            Intent loadIntent = Audio461440_PlaylistManager.createLoadIntent(this, "Audio461440_playlist.json");
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent with the same PendingIntent starts
                                // the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.TorteTro.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                                    intent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio461440");
                            } else {
                                String message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both just play the track and log a play event.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio461440");
                    break;
                // Queue a download without autoplay, either through the bound cache service or by
                // starting it with a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TorteTro.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.queueDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the request is dropped.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Deleting from the cache goes through the bound service, or a DELETE intent when
                // it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                intent  = new Intent("com.TorteTro.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TorteTro.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteFromCache(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Pause and stop, groups 16 and 17, act only when the chosen track is the current
                // track of the list the service is playing; auto resume is turned off first.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewind: the current track seeks to 0, and any track's cache record gets size 0;
                // the list is redrawn only when one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(trackIndex), 0);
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
            default:
                return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Managed dialogs: SHOW_TRACK_INFO keeps its inflated view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and GET_TRACK_INFO is an indeterminate progress
     * dialog shown while a task fetches info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_SHOW_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Closing the info dialog by OK or by cancel clears showingTrackInfo, so
                        // it isn't reopened after recreation and its scroll position isn't saved.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the task and removes the dialog, so the next
            // showDialog builds a new one and onPrepareDialog starts a new fetch.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Keeps the share action and sets its icon, or removes it. The refresh item appears only for
     * expandable playlists, and its reference is kept for the refresh animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An expansion that started before the menu existed left progressPending set, so the
            // animation starts now that the item is there.
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Options that need a playlist return false without one, and every unhandled item falls
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The scroll position is saved before expansion, since the list is replaced when
        // PLAYLIST_EXPANDED arrives and refreshList restores the position.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio461440");
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        // Share prefers the service's now-playing text when it has a track and that text is not
        // "no track", then appends the URI of a remote current item; otherwise the playlist's
        // current item is described, and the app name is the last fallback.
        case R.id.share:
            String listeningToText = "";
            if (audioService != null && audioService.hasTrack()) {
                String playingString = audioService.getNowPlayingText();
                if (playingString != null && playingString.length() > 0
                        && ! playingString.equals(getString(R.string.no_track))) {
                    listeningToText = getString(R.string.listening_to, playingString);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }
                    listeningToText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningToText = getListeningText(playlist.getCurrentItem());
            }
            if (listeningToText.length() == 0) {
                listeningToText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and the playlist's player state and current track are stored every time
     * the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For SHOW_TRACK_INFO the stored trackInfo fields fill the dialog, and each empty field hides
     * its heading, line and text. For GET_TRACK_INFO a fetch task is chosen and started; every
     * path ends in showTrackInfo or in removing the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, shoutcast and description sections follow one pattern:
                // visible with text when the field is non-empty, otherwise all three views are
                // GONE.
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
                        // The scroll view is laid out only after the dialog appears, so the saved
                        // offset is posted rather than applied at once.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem infoItem = gettingTrackInfoItem;
            if (infoItem != null) {
                // Live streams go to TrackLoader unless their URI equals lastBadHtml, in which
                // case empty info is shown at once without a request.
                if (infoItem.type.isLiveStream()) {
                    if (isNewBadHtml(infoItem.uri)) {
                        gettingTrackInfoItem = infoItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(infoItem, trackInfo);
                            }
                        };
                        TrackLoader task = new TrackLoader(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{infoItem.uri});
                        return;
                    }
                    showTrackInfo(infoItem, TrackInfo2.empty());
                    return;
                }
                gettingTrackInfoItem = infoItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 trackInfo) {
                        showTrackInfo(infoItem, trackInfo);
                    }
                };
                // Assets are read through a file descriptor from the asset manager; every other
                // item goes to StreamInfoTask with its URI.
                if (infoItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = infoItem.uri;
                        String folder = (playlist != null) ? playlist.folder : "Audio461440/playlist_11";
                        // For example folder "music" and file "a.mp3" give "music/a.mp3"; a null
                        // or empty folder leaves the file name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // openFd throws when the asset is missing or can't be opened as a
                        // descriptor; the dialog then shows empty info instead of waiting on a
                        // task that never started.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(infoItem, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{infoItem.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed;
            // posting defers this until after showDialog has finished showing it.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu is about to show, the shuffle and repeat sub-items are checked to match
     * the stored modes, as the buttons may have changed them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by setSoundAfterPermission; a grant sets the
     * sound for pendingTrack. The pending values are cleared for every result, including denials
     * and other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionCode = -1;
        pendingTrack = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED status from the manager starts a new expansion,
     * and SAVED reloads the file with the daily maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio461440_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE);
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
     * retainingConfig marks that a configuration change is under way; onPause sets it back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * only while it is showing; otherwise the key is absent and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(STATE_TRACK_INFO_ITEM, gettingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;
    static final int DIALOG_SHOW_TRACK_INFO = 2;

    /**
     * Called from the task listeners and from the IOException path. All UI changes are posted to
     * handler, which is created on the main thread with the activity. For a live stream, artist,
     * album and year are cleared; only the title, shoutcast text and description are filled. Any
     * other item shows its file metadata: title, artist, album and year.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // The fetch is over, so the task and item references are dropped before the result is
        // shown.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        Handler how = handler;
        if (how != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcastText = "";
                    // Live streams never use file tags, so artist, album and year end up null or
                    // empty for them and their sections are hidden.
                    TrackInfo2 tags = (trackInfo != null && !item.type.isLiveStream()) ? trackInfo : TrackInfo2.empty();
                    if (item.type.isLiveStream() && trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String endl = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // The current song title from stream metadata follows the item title after
                        // a blank line.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += endl + endl + trackInfo.getSongTitle();
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        shoutcastText = getString(
                                (trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                        + endl + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                        + endl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                        + endl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                        + endl + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        // For files the tag title wins over the playlist title when it is
                        // non-empty.
                        trackInfoTitle = (tags.getSongTitle().length() > 0) ? tags.getSongTitle() : item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = tags.artist;
                    trackInfoAlbum = tags.album;
                    trackInfoYear = tags.year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            };
            how.post(runnable);
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing one string loses that value
     * on the next recreation.
     */
    static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
    static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    static final String STATE_STATUS_TEXT = "StatusText";
    static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Inflated by onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until
     * the info dialog is first created.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * What the info dialog shows, set in showTrackInfo and carried across recreation through the
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched and the task fetching it; both are cleared when a
     * result arrives, on cancel and on destroy.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml and restored from the bundle; volatile so a value written on one
     * thread is seen by the others.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * A track info task still running is cancelled and the service reference dropped before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Maps the given name through the cache service's getFilePath and checks whether that file
     * exists; false when the cache service is unbound or the name is null or empty.
     */
    private boolean isCached(String fromUriString) {
        boolean cached = false;
        if (audioCacheService != null) {
            if ((fromUriString != null) && (fromUriString.length() > 0)) {
                File cacheFile = new File(audioCacheService.getFilePath(fromUriString));
                cached = cacheFile.exists();
            }
        }
        return cached;
    }

    /**
     * Any non-null string that differs from lastBadHtml counts as new, so with lastBadHtml still
     * null every URI is new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && ! html.equals(lastBadHtml));
    }

    /**
     * Bound in onStart and playTrack and unbound in onStop. On connection the activity and the
     * service settle on one playlist, the controls are refreshed, and a pending autoplay request
     * is carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            isDebugEnabled();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // A service with a non-empty copy of the same playlist keeps playing it and the
            // activity adopts that object; a service with no list or an empty one is given the
            // activity's list instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // From here the activity and the service refer to the same Playlist object, so
                    // changes to the current index or modes are seen by both.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                // An explicit autoplay track wins over refreshPending, which starts track 0; each
                // flag is cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons are refreshed even with no playlist, since getShuffleMode and getRepeatMode
            // can fall back to the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg) {
            serviceBound = false;
        }
    };

    /**
     * On connection the shared cache file is selected before the activity-specific file is passed
     * to mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio461440_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingTask = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Rebuilds the playback controls from the service: with this list playing the seek bar is
     * enabled and set from the duration and position, and progress updates start while it plays;
     * otherwise everything is reset to "no track" and 0:00. The seek bar is looked up again each
     * time because onStop clears it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is only shown when no title view is known yet or the
                    // title is empty or "no track", so error text from a broadcast isn't
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekProgress = audioService.getCurrentPosition();
                    // -1 from the service means the position isn't known yet, so 0 and "0:00" are
                    // shown.
                    if (seekProgress != -1) {
                        seekBar.setProgress(seekProgress);
                        setCurrentTime(TimeFormatter.format(seekProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second polling loop in progressUpdater; it stops rescheduling
                    // itself once the service reports it isn't playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // setProgress from broadcasts and the updater also calls this listener;
                        // only user drags seek the player, or each update would seek it to where
                        // it already is.
                        if (fromTouch && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime( TimeFormatter.format(progress) );
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle( getString(R.string.no_track) );
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the service to newPlaylist, copying over the player state and, if needed, the index of
     * the track the service is on. A service playing a different playlist is left alone by the
     * early return.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // Callers assign the field before calling, so playlist and newPlaylist are the
                // same list here; an equal service list skips the index search.
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newCurrent = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise the item is searched in the new list, first by item
                    // and then by URI. For example a service at index -1 whose item is found at 4
                    // in the new list sets the current index to 4, and a miss leaves the index
                    // unchanged.
                    if (newCurrent == -1 || ! AudioItem.areSame(servicePlaylist.getItem(newCurrent), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newCurrent = newPlaylist.indexOf(item);
                            if (newCurrent == -1) {
                                newCurrent = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newCurrent = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newCurrent)) {
                        newPlaylist.setCurrentIndex(newCurrent);
                    }
                }
                // Take the player state from the service
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets the current index, then, only when the adapter has an item there and the service is
     * known, hands the list to the service, starts that index and refreshes the controls, or binds
     * when not yet bound. Auto resume is turned off so playback starts at the chosen track.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item comes from the adapter, so the list must already have been built by
        // refreshList.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Clearing the cached title view lets refreshPlaybackUi, which checks it for null,
                // take the new track's title from the service.
                titleView = null;
                // The play intent doubles as the bind intent, so an unbound activity connects and
                // playerConnection refreshes the controls.
                if (! serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Blinking may have left the time view INVISIBLE, so it is made visible again whenever the
     * timer stops.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The central test for whether player events belong to this screen: the service exists, a list
     * exists, and the service's list is the same playlist.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; saved in
     * the bundle and compared with the "no track" string in several places.
     */
    private String statusText;

    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Looked up lazily; onStop and playTrack set it to null so the next title update looks it up
     * again.
     */
    private TextView titleView;

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Play and pause swap visibility; pause shows only when the caller says playing and the
     * service holds this list, so another list's playback leaves the play button showing.
     */
    private void updateControls(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingPlaylist());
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
     * Lazily looked up by the setters and refreshPlaybackUi; onStop clears seekBar so a stale view
     * isn't kept across a stop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Each tick flips the current-time view between visible and invisible; it is started on pause
     * and stopped through stopTitleBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
    private boolean titleBlinkOn = false;

    /**
     * Updates the seek bar and time once a second and posts itself again only while the service is
     * playing; a null seek bar, as after onStop, ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekProgress = audioService.getCurrentPosition();
                    if (seekProgress != -1) {
                        seekBar.setProgress(seekProgress);
                        setCurrentTime( TimeFormatter.format(seekProgress) );
                    } else {
                        seekBar.setProgress(seekProgress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    /**
     * Created along with the activity on the main thread, so runnables that task callbacks post
     * through it run on the UI thread.
     */
    private final Handler handler = new Handler();
    private boolean retainingConfig;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Requests to start track 0 once the list and service are ready; onCreate sets it false, and
     * refreshList and onServiceConnected clear it after use.
     */
    private boolean refreshPending;
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * When the menu doesn't exist yet the request is remembered in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the pending flag too, so a menu created later doesn't start the animation for a
     * finished expansion.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Null whenever the refresh item is removed, as for playlists that aren't expandable.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefresh;
    private boolean playlistExpandable;
    private static final long MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;    // refresh playlist daily
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Request code for the settings screen, distinct from the permission request codes 1 to 3.
     */
    private static final int SET_RINGTONE_PERMISSION_RESULT = 50;
    /**
     * Both are -1 when no ringtone request is pending; they are always set together and cleared
     * together.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrack = -1;

    /**
     * Reads the index stored by saveListPosition from the activity's own preferences and scrolls
     * there, or to 0 when none is stored; refreshList calls it after setting the adapter.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so 0 is stored instead.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // playlist.playerState must be non-null here, or name() throws.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gives the manager a playlist shell carrying the id, owner class and current modes, plus the
     * resource array ids for files, titles, descriptions and types, and asks it to expand and then
     * save to the playlist file. The result arrives as PLAYLIST_EXPANDED or as an ERROR with
     * ERROR_EXPANDING; both stop the animation started here.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.TorteTro.Audio461440.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio461440_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio461440/playlist_11";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The shell goes through the manager's static current playlist, not the intent, so it must
        // be set before startService.
        Audio461440_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        loadIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461440_track_files);
        loadIntent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461440_track_titles);
        loadIntent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461440_track_descriptions);
        loadIntent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461440_track_types);
        loadIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461440_playlist.json");
        loadIntent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshAnimation();
    }

    /**
     * The list to save is handed over through the manager's static current playlist before the
     * SAVE intent is sent; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.TorteTro.Audio461440.PlaylistManager.action.SAVE",
                null, this, Audio461440_PlaylistManager.class);
        saveIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461440_playlist.json");
        Audio461440_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds the adapter on first use and otherwise just swaps in the new list, then restores the
     * scroll position and handles a pending autoplay request. Autoplay only starts when the
     * service is stopped, or paused on another list, so a paused session of this list isn't
     * restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives this activity as context, track click listener and context menu
        // listener, and the row layout for this playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter mAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461440);
            recyclerView.setAdapter(mAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean newListPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && ! newListPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean newListPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && ! newListPlaying)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return (themeHelper.isReachable(this, "material"));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds to the player once, with BIND_AUTO_CREATE so the service is created if needed, then
     * registers the three receivers and refreshes the controls. The refresh uses whatever
     * audioService is set; onServiceConnected refreshes again once the connection completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent serviceIntent = new Intent("com.TorteTro.audio.action.START",
                        null, this, AudioService.class);
                serviceIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver field is null after onStop, so registration happens once per start and
        // stop cycle.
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
            IntentFilter intentFilter = new IntentFilter("com.TorteTro.Audio461440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.TorteTro.Audio461440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.TorteTro.Audio461440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.TorteTro.Audio461440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.TorteTro.Audio461440.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds the player, unregisters all three receivers and drops view
     * references so onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && ! Audio461440_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Clearing bindRequested with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";  // > "audio_event"
    }

    /**
     * Set in onServiceConnected and cleared in onDestroy; most methods check it for null, since
     * every request to the player goes through it.
     */
    private AudioService audioService;

    /**
     * Cache connection state: pendingTask is cleared and cacheBound reset when the cache service
     * disconnects.
     */
    private AudioCacheApi pendingTask;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cancelled and cleared in onStop, which also stops the loop in CacheSyncTask through
     * isCancelled.
     */
    private CacheSyncTask cacheTask;
}
