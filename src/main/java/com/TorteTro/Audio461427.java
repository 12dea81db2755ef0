/*
 * Shows one playlist of audio tracks in a RecyclerView, with player controls, a seek bar, shuffle
 * and repeat toggles, a track info dialog, sharing, ringtone setting and per-track cache actions.
 * onStart binds to AudioService, and the connection callback either hands the service this
 * activity's playlist or adopts the service's own instance, then runs any pending autoplay.
 * Playlists are loaded, expanded and saved by sending Intents to Audio461427_PlaylistManager, and
 * the finished list comes back through a static handoff announced by a local broadcast that
 * PlaylistManagerReceiver handles. Player state, position and now-playing text arrive as local
 * broadcasts at AudioServiceReceiver, which updates the buttons, seek bar, title and blinking time
 * label. Shuffle and repeat modes are stored in shared preferences, and the stored value wins over
 * the playlist's or the service's own mode.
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
 * Implements the adapter callbacks, so row taps arrive at onTrackClick and long presses at
 * onCreateTrackContextMenu, while the control buttons send their clicks to onClick.
 */
public class Audio461427 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about this activity with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo.getAppNameId, and it feeds the
     * app-name fallback text used when sharing.
     */
    int appNameId = -1;
    /**
     * These three codes serve both as pendingPermissionType values and as the request codes given
     * to requestPermissions; onRequestPermissionsResult and requestRingtonePermission map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_CODE_WRITE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_WRITE_ALARM_PERMISSION = 3;
    /**
     * Context-menu group ids that onContextItemSelected dispatches on; they sit above the group
     * ids 1 to 4 and 6 used for ringtone, notification, alarm, share and track info, so the switch
     * cases cannot collide.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_START_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_DOWNLOAD = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it, and it is
     * kept apart from the permission codes 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Holds a ringtone request across the dialog and permission round trips; -1 in both means
     * nothing is pending. Deny, cancel and every permission result reset both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Reused by showToast so that a new message replaces the text of the visible toast instead of
     * queueing another one.
     */
    private Toast toast = null;
    /**
     * Starting tints for the controls; applyThemeColors replaces both once the toolbar theme or
     * swatch colour is known.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * bindRequested stops a second bindService call while a bind is still in flight; onStop clears
     * it together with serviceBound after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheServiceBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped by the blink runnable on each tick to alternate the current-time label between shown
     * and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; track-info
     * results use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistCacheSyncTask cacheSyncTask;
    private int toolbarColor;
    private View trackInfoView;

    /**
     * Screen rotation recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 for none; the first place that has
     * both a playlist and a service (onServiceConnected or refreshPlaylistView) consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start from track 0 when no explicit index was given; onCreate sets it false, and
     * the consumers clear it after handling it.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance, cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; showRefreshAction and
     * hideRefreshAction act on it only when it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress should appear as soon as the menu item exists; saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshVisible;
    /**
     * Decides whether the options menu keeps the refresh item; it follows playlistExpandable when
     * the playlist is first set up.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable over the track resources; it gates the save in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;
    private AudioCacheApi bindingClient;
    /**
     * The activity's playlist; it may be replaced by the service's instance on connect or by a
     * list delivered from Audio461427_PlaylistManager.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when no view exists so that onSaveInstanceState
     * can store it and later checks can compare it against the no_track string.
     */
    private String statusText;

    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate, then cached.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // If the service is paused on this same playlist, the time label starts blinking right
            // away to show the paused state.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Covers both a service playlist that is null and one with no tracks.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Nothing is loaded in the service yet, so hand it our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // When the service already holds this playlist, the activity adopts the
                    // service's instance, so the current index and player state are shared through
                    // one object and the list rows show what the service is doing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // refresh adapter so user can choose what to play
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track index takes priority over the start-from-zero request, and
                // both are cleared so the autoplay happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are set even if the service or playlist is missing; the getters fall
            // back to the stored preference values.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the cache by the "audio_cache.dat" name first and then calls mergeAndDelete
            // with the activity-specific "Audio461427_cache.dat" name, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio461427_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // bindingClient is dropped on disconnect while audioCacheService keeps its reference.
            cacheServiceBound = false;
            bindingClient = null;
        }
    };
    /**
     * Each tick shows or hides the current-time label according to blinkVisible and then flips it;
     * starting from false, the first tick hides the label and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the "listening to" text for an item as title followed by the known parts among
     * artist, album and year in parentheses, plus the URI for remote items; an item without a
     * title yields its URI alone, and a null item yields the format with an empty track part.
     */
    private String describeTrack(AudioItem item)
    {
        String track = "";
        if (item != null)
        {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            // Missing tags become empty strings so that the length checks below can run without
            // null checks.
            if (title == null)
                title = "";
            if (artist == null)
                artist = "";
            if (album == null)
                album = "";
            if (year == null)
                year = "";

            if (title != null && title.length() > 0) {
                boolean gotArtist = artist.length() > 0;
                boolean gotAlbum = album.length() > 0;
                boolean gotYear = year.length() > 0;

                track = title;
                // Parentheses appear only when at least one of artist, album or year is present;
                // with title "Song", no artist, album "LP" and year "1999" the result is "Song
                // (LP, 1999)".
                if (gotArtist || gotAlbum || gotYear) {
                    track += " (";
                    // Parts are joined in the fixed order artist, album, year with ", " between
                    // them; title "Song", artist "A" and year "2001" give "Song (A, 2001)".
                    if (gotArtist) {
                        track += artist;
                        if (gotAlbum) {
                            track += ", " + album;
                        }

                        if (gotYear) {
                            track += ", " + year;
                        }
                    }
                    else if (gotAlbum) {
                        track += album;
                        if (gotYear) {
                            track += ", " + year;
                        }
                    }
                    else if (gotYear) {
                        track += year;
                    }
                    track += ")";
                }

                // A remote item also gets its URI after a single space so the recipient can open
                // the stream.
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }

                    track += item.uri;
                }
            }
            else {
                // With no title, the URI stands in for the whole description when it is non-empty;
                // otherwise the track part stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    track = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, track);
    }

    /**
     * Second step of the ringtone flow after write-settings access: it records what is pending,
     * then either asks for WRITE_EXTERNAL_STORAGE (with a rationale dialog when Android says one
     * should be shown), which ends in onRequestPermissionsResult, or, if the permission is already
     * held, sets the sound at once and clears the pending state.
     */
    private void requestRingtonePermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed before asking again.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so the result can be
                                // mapped back to the ringtone, notification or alarm case.
                                ActivityCompat.requestPermissions(Audio461427.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            // Cancel and any other button drop the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                // Dismissing the rationale with back or an outside tap counts as a refusal as
                // well.
                DialogInterface.OnCancelListener dialogCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogClickListener, dialogCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Maps the local request code to the RingtoneManager type that setRingtoneFromItem and
            // SetRingtoneService expect.
            switch (type) {
                case REQUEST_CODE_WRITE_RINGTONE_PERMISSION:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_WRITE_ALARM_PERMISSION:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is younger than
     * maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        Intent playlistIntent = new Intent("com.TorteTro.Audio461427.PlaylistManager.action.LOAD",
                null, this, Audio461427_PlaylistManager.class);
        playlistIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461427_playlist.json");
        playlistIntent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Final step of a track-info fetch: it clears the task and pending item right away, then posts
     * the dialog work to the handler, where it drops the progress dialog, fills the trackInfo
     * fields and shows the info dialog that onPrepareDialog renders.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    Audio461427.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo;
                    // File tags are used only for items that are not live streams; for a stream,
                    // or with no result, an empty TrackInfo2 supplies blank artist, album and
                    // year.
                    TrackInfo2 tags = (result != null && !item.type.isLiveStream()) ? result : TrackInfo2.empty();
                    // Without usable status info (and for any item that is not a live stream), the
                    // title is the file's title, else the item title, and the status section stays
                    // empty, which hides it.
                    if (result == null || result == TrackInfo2.empty() || !item.type.isLiveStream()) {
                        Audio461427.this.trackInfoTitle = (tags.getSongTitle().length() > 0) ? tags.getSongTitle() : item.title;
                        shoutcastInfo = "";
                    }
                    else {
                        // A stream's title is its playlist title, a blank line, then the song the
                        // station reports, joined with the platform line separator.
                        String NEWLINE = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                            Audio461427.this.trackInfoTitle = item.title + NEWLINE + NEWLINE + result.getSongTitle();
                        else
                            Audio461427.this.trackInfoTitle = item.title;
                        // The status block shows online or offline from a non-zero status,
                        // followed by the current and unique listeners, the peak, the maximum and
                        // the bitrate, one per line.
                        shoutcastInfo =
                            getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + NEWLINE +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + NEWLINE +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + NEWLINE +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + NEWLINE +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    Audio461427.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year come from a file's metadata; for a live stream they are
                    // empty, so onPrepareDialog hides those sections.
                    Audio461427.this.trackInfoArtist = tags.artist;
                    Audio461427.this.trackInfoAlbum = tags.album;
                    Audio461427.this.trackInfoYear = tags.year;
                    Audio461427.this.trackInfoDescription = item.description;
                    // A fresh result opens scrolled to the top; a saved offset is restored only
                    // through onCreate after recreation.
                    Audio461427.this.trackInfoScrollY = 0;
                    Audio461427.this.showingTrackInfo = true;
                    Audio461427.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                    Audio461427.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by handing the item, the playlist
     * folder and the type to SetRingtoneService. The checks run in order: external storage
     * mounted, playlist present, valid index, not a live stream, and telephony for the ringtone
     * type; each failed check shows its own toast and stops.
     */
    private void setRingtoneFromItem(int index, int type)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {

                    // A live stream has no file to copy, so it is refused with a message that
                    // names the sound type.
                    if (item.type.isLiveStream()) {
                        //can't set a stream
                        Toast.makeText(Audio461427.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on any device, while a ringtone
                    // needs telephony as reported by hasTelephony.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent ringtoneIntent = new Intent(Audio461427.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                    else
                    {
                        // devices without telephony cannot have a ringtone
                        Toast.makeText(Audio461427.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Audio461427.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio461427.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(Audio461427.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * SEQUENTIAL and any unexpected mode reset the shuffle icon with the secondary tint; SHUFFLE
     * keeps the current drawable and only switches to the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicatorView =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView == null)
            return;

        switch (mode)
        {
            default:
            case SEQUENTIAL:
                shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the indicator, stores the mode and shows the toast. Only a switch to SHUFFLE reorders
     * anything; switching back to SEQUENTIAL only changes the field.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service list is shuffled separately only when there is no local list or hasSameOrder
        // reports that the two orders differ, so a list that already matches the freshly shuffled
        // local order is left alone.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // Stored by enum name under "PLAYLIST_MODE", which loadSavedShuffleMode reads back with
        // valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null to change the mode without a toast; the indicator button passes a
        // message.
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the secondary tint, ONE_TRACK shows the
     * repeat-one icon in the primary tint, and ALL_TRACKS shows the plain icon in the primary
     * tint, so only the tint tells it apart from OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicatorView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView == null)
            return;

        switch (mode)
        {
            default:
            case OFF:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the local playlist, updates the
     * indicator, stores the name under "REPEAT_MODE" and shows the toast if one is given.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument, while the
     * cancel listener covers back and outside taps that press neither button.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play or pause is shown: pause only while isPlaying is true and the service
     * holds this playlist, so another playlist's playback leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // show the pause button only while the current playlist is playing
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null URI passes. onPrepareDialog uses it to decide whether to contact a stream for its
     * info.
     */
    private boolean hasNewHtml(String badUrl)
    {
        return (badUrl != null && !badUrl.equals(lastBadHtml));
    }

    /**
     * Called from the background sync task; with no cache service, or a null or empty file name,
     * it reports false without touching the disk.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * First step of the ringtone flow on devices that restrict system settings: it records the
     * request and, after OK, opens the system write-settings screen for this package with request
     * code 50, whose result onActivityResult uses to continue into requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.TorteTro"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener dialogCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogClickListener, dialogCancelListener);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place. If the service holds a
     * list that is not equal to the activity's playlist but is the same playlist as newPlaylist,
     * the current index is carried over; if it holds another playlist entirely, nothing changes
     * and newPlaylist is not installed. A missing service playlist leads straight to installing
     * newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if the item at that index is
                    // the item the service is playing; otherwise the playing item is searched for
                    // in newPlaylist, first as an item and then by URI.
                    int currentPlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (currentPlaylistIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentPlaylistIndex),
                            audioService.getCurrentItem()))
                    {
                        // Locate the service's current item in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentPlaylistIndex = newPlaylist.indexOf(currentItem);
                            if (currentPlaylistIndex == -1)
                                currentPlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            currentPlaylistIndex = -1;
                        }
                    }

                    // A found position, say the playing item sits at index 5 of the new list,
                    // becomes newPlaylist's current index; -1 or an out-of-range index leaves the
                    // new list's index as it was.
                    if (newPlaylist.isValidIndex(currentPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(currentPlaylistIndex);
                    }
                }
                // The new list takes over the service's player state so rows and buttons keep
                // showing playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null and empty messages are ignored; otherwise the single cached Toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
            {
                toast = Toast.makeText(Audio461427.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; without a matching view the call does nothing.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Sets primaryColor from newColor, or from the toolbar theme when newColor is -1, derives
     * secondaryColor from the theme (or copies primaryColor when there is no theme), and tints the
     * controls. With -1 and no toolbar theme, primaryColor keeps its earlier value. Play, pause,
     * prev, next and both time labels get the primary colour; the shuffle and repeat indicators
     * get the secondary one.
     */
    private void applyThemeColors(int newColor)
    {
        if (newColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = newColor;
            }
        }
        else {
            primaryColor = newColor;
        }
        secondaryColor = primaryColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(primaryColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(primaryColor);
        button = (ImageView)findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(primaryColor);
    }

    /**
     * Starts playing the track at index: it moves the local cursor, and if the adapter yields an
     * item and the service exists, reinstalls this playlist in the service and sends the play
     * action with the index. Without a service only the cursor moves.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null)
        {
            // always reset the playlist if we're to start playing a track
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            i.putExtra("com.TorteTro.extra.TRACK_INDEX", index);
            startService(i);
            // Clearing the cached title view makes the next updateSeekBar treat the title as unset
            // and fill it from the service's now-playing text.
            trackTitleView = null;
            // If not yet bound, it binds with the same Intent and returns; the connection callback
            // then calls updateSeekBar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }


    /**
     * Track-info dialog state; onSaveInstanceState stores these fields, onCreate restores them,
     * and onPrepareDialog reads them to fill the dialog.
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
     * Item whose info is being fetched while the progress dialog is up; it is saved as
     * "GettingTrackInfo" so a recreated activity shows the dialog path again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared against a stream URI by hasNewHtml, and carried through recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Looked up lazily and cached; the blink timer and stopBlinking act on the same view.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps a RingtoneManager type to its display label and throws IllegalArgumentException for any
     * other value, so callers pass only TYPE_RINGTONE, TYPE_ALARM or TYPE_NOTIFICATION.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * statusText is updated before the view lookup, so the text is remembered even when the title
     * view is absent.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Rebuilds the playlist from the track resources through the manager service. A builder with
     * this activity's id, modes and owner class is put in the static handoff, the EXPAND action
     * names the resource arrays and asks for a save afterwards, and the refresh progress is shown
     * until a PLAYLIST_EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.TorteTro.Audio461427.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio461427_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio461427/playlist_18";
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist newPlaylist = playlistBuilder.build();

        Audio461427_PlaylistManager.setCurrentPlaylist(newPlaylist);
        playlistIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461427_track_files);
        playlistIntent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461427_track_titles);
        playlistIntent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461427_track_descriptions);
        playlistIntent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461427_track_types);
        playlistIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461427_playlist.json");
        playlistIntent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshAction();
    }

    /**
     * Creates the list adapter on the first call and swaps in the current playlist afterwards,
     * restores the saved scroll position, then handles pending autoplay once both a playlist and a
     * service exist.
     */
    private void refreshPlaylistView() {
        if (this.trackList == null)
            return;

        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(
                    new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio461427));
        }
        else {
            PlaylistAdapter adapter =
                (PlaylistAdapter) this.trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolling comes after the adapter is set so the stored row position exists.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only while the service is stopped, or paused on a different
                // playlist. In every other case the request is consumed without playing.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // The request is consumed whether or not playback started, so a later refresh does
                // not start playback again.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Mode preferences live in a named file, while list position and player state use the
     * activity-private file from getPreferences.
     */
    private SharedPreferences getPrefs()
    {
        return (getSharedPreferences("com.TorteTro.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * loadSavedRepeatMode returns OFF for a missing key and null only when getPrefs yields null,
     * so the playlist and service values are the fallback just for that null case.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            mode = (playlist != null ? playlist.repeatMode :
                (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
        }
        return mode;
    }

    /**
     * Same rule as getRepeatMode: the stored value, SEQUENTIAL by default, wins, and the playlist,
     * the service and finally SEQUENTIAL are consulted only when no preferences object is
     * available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            mode = (playlist != null ? playlist.shuffleMode :
                (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException for a stored string that names no constant;
        // values written here come from mode.name().
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    /**
     * Reads "listIndex", defaulting to row 0, and scrolls there once a layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int position = sp.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's player state and current index when a playlist exists; onPause and the refresh
     * action call it.
     */
    private void saveListPosition() {
        if (trackLayoutManager != null) {
            int pos = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            pos = (pos != -1 ? pos : 0);
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor =
                    sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and it holds the same playlist as this activity; most UI
     * reactions to the service are gated on this.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no runtime write-settings restriction, so older devices report
     * true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
     * device without it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the exact MEDIA_MOUNTED state passes; a read-only mount reports a different state and
     * counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return
            Environment.MEDIA_MOUNTED.equals(
                    Environment.getExternalStorageState());
    }

    /**
     * Ids for the legacy managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    private final static int DIALOG_SHOW_TRACK_INFO = 2;

    /**
     * With the menu item present, the action view expands now and the flag is cleared; otherwise
     * the flag tells onCreateOptionsMenu to do it later.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshVisible = false;
        }
        else {
            // remember to start it once the menu item exists
            refreshVisible = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no menu item, so a later menu creation does not
     * show progress again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshVisible = false;
    }

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the service. When the
     * service holds this playlist, it loads duration and position, starts once-a-second polling
     * while playing and attaches a seek listener; otherwise it disables the bar, resets everything
     * to "0:00" and the no_track title, and stops blinking.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service when there is no cached view, no remembered
                    // text, or the remembered text is the no_track placeholder; other text such as
                    // an error message stays.
                    if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime = "0:00";
                    String totalTime = "0:00";
                    int position = audioService.getCurrentPosition();
                    // A position of -1 leaves the bar at 0 and the label at "0:00"; any other
                    // position, such as 65000, sets both the bar and the label from TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        totalTime = TimeFormatter.format(duration);
                    setTotalTime(totalTime);
                    // progressRunnable reposts itself every 1000 ms for as long as the service
                    // keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only on this playlist; the label follows the thumb in
                // any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so no row still shows a playing state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts this playlist in the manager's static handoff and asks the service to write it to the
     * playlist file.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("com.TorteTro.Audio461427.PlaylistManager.action.SAVE", null, this, Audio461427_PlaylistManager.class);
        playlistIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461427_playlist.json");
        Audio461427_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Needs both the timer and the label; it leaves the label visible so that stopping mid-blink
     * never leaves the time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position once per second while playing; it stops rescheduling when
     * playback stops, when the service is gone, or once onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {

            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int position = audioService.getCurrentPosition();
            String currentTime = "0:00";
            if (position != -1)
            {
                seekBar.setProgress(position);
                currentTime = TimeFormatter.format(position);
            }
            else
            {
                seekBar.setProgress(position);
                currentTime = "0:00";
            }
            setCurrentTime(currentTime);

            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000L);
        }
    };

    @Override
    public final void onTrackClick(int index)
    {
        // Negative indices from the adapter are ignored.
        if (index < 0)
            return;

        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio461427");
    }

    /**
     * Builds a track's long-press menu: each entry's item id is the track index and its group id
     * picks the action in onContextItemSelected. Track info appears only when the item exists, and
     * the ringtone entry needs both ringtoneEnabled and telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461427_activity_title);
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
     * Class names of possible parent activities, read from a string-array resource.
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
     * After the write-settings screen returns, it continues into the storage-permission step if
     * access was granted and both pending values are set; if access is still missing, the request
     * is dropped. Every result is passed on to super.
     */
    @Override
    public void onActivityResult(
        int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View target)
    {
        if (target == null)
            return;

        int id = target.getId();
        // Hands this playlist to the service and plays from its current index, or from 0 without a
        // playlist; with no service yet, the click does nothing.
        if (id == R.id.play)
        {
            if (audioService == null)
                return;

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent i = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            i.putExtra("com.TorteTro.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            i.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            startService(i);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio461427");
        }
        else if (id == R.id.pause)
        {
            if (audioService == null)
                return;

            Intent i = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
            startService(i);
        }
        else if (id == R.id.stop)
        {
            if (audioService == null)
                return;

            Intent i = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
            startService(i);
        }
        else if (id == R.id.prev)
        {
            // If the service plays this playlist it moves to the previous track; otherwise only
            // the local cursor moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(i);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Audio461427.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Mirrors prev: the service moves when it plays this list, otherwise the local cursor
            // advances as a manual step.
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(i);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Audio461427.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and anything else becomes
            // SEQUENTIAL.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode)
            {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The menu item id is the track index and the group id selects the action.
     * onCreateTrackContextMenu adds groups 1–4 and 6; ids of -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
        // that ends in showTrackInfo. The event counts as handled even if no item was found.
        if (groupId == 6) {
            // "Track Info"
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    pendingTrackItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            // Ringtone path: without write-settings access the system screen comes first and
            // onActivityResult resumes; with access it goes straight to the storage-permission
            // step.
            case 1: // "Set as Ringtone"
            {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_WRITE_RINGTONE_PERMISSION, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_RINGTONE_PERMISSION, index);
                    }
                }
            }
            break;

            case 2: // "Set as Notification Sound"
            {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION, index);
                    }
                }
            }
            break;

            case 3: // "Set as Alarm Sound"
            {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_WRITE_ALARM_PERMISSION, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_WRITE_ALARM_PERMISSION, index);
                    }
                }
            }
            break;

            // Shares describeTrack's text, or an app-name message if that is empty, as plain text
            // through the system chooser flow of ACTION_SEND.
            case 4: // "Share Track"
            {
                Intent intent = null;
                if (shareEnabled)
                {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String shareText = describeTrack(item);
                            if (shareText.length() == 0) {
                                shareText =
                                        getString(R.string.listening_to,
                                                AppInfo.getAppName(Audio461427.this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(Audio461427.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio461427.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
            }
            break;

            // Downloads a non-stream track and plays it when done. The play Intent carries the
            // index, player type, playlist id, manager prefix, title and a PendingIntent that
            // reloads the playlist file; wrapping it in a PendingIntent with a fresh request code
            // keeps separate downloads from sharing one PendingIntent, since extras do not make
            // PendingIntents distinct.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent =
                                new Intent("com.TorteTro.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);
                        playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio461427_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.TorteTro.extra.TITLE",
                                    title);
                        }

                        Intent playlistIntent =
                                Audio461427_PlaylistManager.loadIntent(this,
                                        "Audio461427_playlist.json");
                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), playlistIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);

                        // With the cache service bound, the download goes through the binding;
                        // otherwise a DOWNLOAD Intent starts the service and carries the autoplay
                        // PendingIntent.
                        if (pendingPlayIntent != null) {
                            if (audioCacheService != null) {
                                // The service is running, so download through the binding.
                                audioCacheService.download(item.uri, false, true,
                                        pendingPlayIntent);
                            }
                            else {
                                // The service is not running, so use the Intent route for download.
                                Intent intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TorteTro.extra.FROM_URI", item.uri);
                                intent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                                intent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio461427");
                        } else {
                            Toast.makeText(Audio461427.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Queues a download without autoplay, through the binding when available or through a
            // DOWNLOAD Intent with AUTOPLAY false.
            case MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            // The service is not running, so use the Intent route for download.
                            Intent intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TorteTro.extra.FROM_URI", item.uri);
                            intent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            // The service is running, so download through the binding.
                            audioCacheService.queueDownload(item.uri);
                        }
                    }
                }
            }
            break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; without it the item is left alone.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
            }
            break;

            case MENU_GROUP_START_TRACK:
            case MENU_GROUP_PLAY_TRACK:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio461427");
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;

            case MENU_GROUP_RESET_DOWNLOAD:
            {
                // reset (removes the cached file and zeros the item's size)
                if (audioService != null && playlist != null)
                {
                    // With the service on this playlist and this row current, playback is rewound
                    // to 0 and the cached size zeroed; otherwise only the size is zeroed, which
                    // needs the cache service. Rows redraw when either path ran.
                    boolean apply = false;
                    boolean playable = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));

                    if (playable) {

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            String url = playlist.getUri(index);
                            audioCacheService.setSize(url, 0);
                        }

                        apply = true;
                    }
                    else if (audioCacheService != null) {
                        String url = playlist.getUri(index);
                        audioCacheService.setSize(url, 0);

                        apply = true;
                    }

                    if (apply) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            case MENU_GROUP_DELETE_DOWNLOAD:
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        // Deletion uses the binding when bound and a DELETE Intent to the cache
                        // service otherwise.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.TorteTro.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.TorteTro.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteFromCache(item.uri);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores dialog, title and refresh state from a saved bundle,
     * reads the autoplay extra, then either asks the manager to load the saved playlist
     * (expandable tracks) or builds the playlist from resources directly, and finally sets the
     * volume stream, ad, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio461427_activity_title);
        // Inflate the music controls into their placeholder.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id given in the music_controls layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)this.findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        // Row content changes do not change the list's own size, so the RecyclerView can skip
        // relayout of itself.
        this.trackList.setHasFixedSize(true);

        this.trackLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.trackLayoutManager);

        if (this.appNameId == -1)
            this.appNameId = AppInfo.getAppNameId(this);

        // Local flag is true if the info dialog was showing or an info fetch was pending at save
        // time.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null)
                showingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An index of -1 means no autoplay was requested.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // If the manager is already loading or expanding, this activity waits for its broadcast;
        // otherwise it starts its own load or builds the list now.
        if (!Audio461427_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio461427_track_types, R.array.Audio461427_track_files);

            if (playlistExpandable) {
                // Load the saved playlist; it is refreshed by expanding it when too old.
                this.refreshNeeded = true;
                // The maximum age is one day, 24 * 3600 * 1000 = 86,400,000 ms, unless a track
                // info dialog was showing or being fetched, in which case 0 is passed.
                this.loadPlaylistWithMaxAge(
                    (!this.showingTrackInfo && !showingTrackInfo ? 24 * 3600 * 1000L : 0L)); // 1 day
            }
            else {
                // No expandable tracks, so build the playlist directly from the resources.
                Playlist.PlaylistExpander playlistBuilder =
                        new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio461427/playlist_18";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio461427_track_files, R.array.Audio461427_track_titles, R.array.Audio461427_track_descriptions, R.array.Audio461427_track_types);

                playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getShuffleMode();
                playlistBuilder.repeatMode = this.getRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();

                this.playlist = playlistBuilder.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // A restored bundle already carries these flags; a fresh start computes them from the
            // resources.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio461427_track_types, R.array.Audio461427_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // An expansion still running from before shows its progress again.
            if (Audio461427_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume buttons adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is placed into the content ad container of the layout.
        final LinearLayout contentAdLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 means derive colours from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the dialog either way clears the flag, so recreation does
                            // not reopen it.
                            Audio461427.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface arg0)
                        {
                            Audio461427.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progress = new ProgressDialog(this);
                    dialog = progress;
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di)
                        {
                            // Cancelling the progress dialog stops a running fetch and forgets the
                            // pending item; without a task nothing else happens.
                            if (Audio461427.this.metadataTask != null) {
                                Audio461427.this.metadataTask.cancel(true);
                                Audio461427.this.metadataTask = null;
                                Audio461427.this.pendingTrackItem = null;
                                Audio461427.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced onto the toolbar with its icon, or removed entirely when
        // sharing is off.
        if (showShareAction) {
            // Find the share menu item.
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when a refresh may be needed, and progress deferred by
        // showRefreshAction starts now that the item exists.
        if (refreshNeeded) {
            // set up the refresh action as a button
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshVisible)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call super method last.
        return (super.onCreateOptionsMenu(inflater, menu, true));
    }

    /**
     * A delayed ad load places the ad into the same container as onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy()
    {
        // The running fetch is cancelled and references dropped, so a late result finds no pending
        // item and no service.
        if (this.metadataTask != null)
        {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Cases that set handled stop here; the shuffle cases leave it false, so super also sees
        // those items.
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio461427.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before expanding so the rebuilt list can return to it.
            case R.id.refresh:
                {
                    saveListPosition();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Refresh", "Audio461427");
                    handled = true;
                }
                break;

            // Repeat menu choices apply only while a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                {
                    String shareText = "";
                    // The service's now-playing text is preferred, ignoring the no_track
                    // placeholder, with the URI added for remote items; otherwise the local
                    // current item is described.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();

                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null && item.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }

                            shareText += item.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }

                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio461427.this, appNameId));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
        }

        return (handled || super.onOptionsItemSelected(menuItem));
    }

    /**
     * Saving in onPause keeps the list position and player state even if the process is later
     * killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills the info dialog, hiding the heading, divider and text of each empty section, or starts
     * the fetch behind the progress dialog: stream info for a live stream with a new URI, asset
     * tags for packaged files, stream tags for other URLs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    // An empty or null title falls back to the track_has_no_title text.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View label = this.trackInfoView.findViewById(R.id.artist_heading);
                View divider = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist == null) || (this.trackInfoArtist.length() == 0)) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                label = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() == 0)) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                label = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear == null) || (this.trackInfoYear.length() == 0)) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                label = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() == 0)) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                label = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() == 0)) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after layout, so the restored offset
                            // lands on measured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio461427.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // For a live stream whose URI equals lastBadHtml, the dialog opens at once with
                // empty info instead of contacting the station.
                if (item.type.isLiveStream()) {

                    // get station title and data from shoutcast server
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener metadataListener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(TrackInfo2 result) {
                                    showTrackInfo(item, result);
                                }
                            };
                        TrackLoader loader = new TrackLoader(metadataListener);
                        metadataTask = loader;
                        loader.execute(new String[]{ item.uri });
                        return;
                    }
                    // don't hit the site too much, just try again later ...
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = item;
                TrackInfoTask.Listener metadataListener =
                    new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackInfo2 result) {
                            showTrackInfo(item, result);
                        }
                    };

                if (item.isAsset()) {
                    // get resource description from local audio file
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    metadataTask = assetTask;
                    try {
                        final String filename = item.uri;
                        // The asset path is folder + "/" + file name, with the folder taken from
                        // the playlist or the default; for example folder
                        // "Audio461427/playlist_18" and file "a.mp3" give
                        // "Audio461427/playlist_18/a.mp3", and an empty folder leaves the name
                        // alone.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio461427/playlist_18";
                        String assetName = (folder != null && !"".equals(folder))
                                ? folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{ this.getAssets().openFd(assetName) });
                        return;
                    }
                    catch (IOException e) {
                        // The asset is not present in the assets folder.
                        e.printStackTrace();
                        // When the asset cannot be opened, the task is dropped and the dialog is
                        // shown with empty info on the handler thread.
                        this.metadataTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio461427.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask urlTask = new StreamInfoTask(metadataListener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{ item.uri });
                return;
            }

            // Without a pending item, as after recreation with nothing to fetch, the progress
            // dialog is just removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio461427.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown, since modes can change through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                MenuItem activeShuffleModeItem =
                    shuffleModeSubMenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (activeShuffleModeItem != null)
                    activeShuffleModeItem.setChecked(true);
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                Playlist.RepeatMode loadedMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (loadedMode) {

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                MenuItem activeRepeatModeItem =
                    repeatModeSubMenu.findItem(id);
                if (activeRepeatModeItem != null)
                    activeRepeatModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the sound for a granted request; an empty grantResults array, which Android uses for an
     * interrupted request, counts as denied. The pending state is cleared for every request code
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_RINGTONE_PERMISSION:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_CODE_WRITE_NOTIFICATION_PERMISSION:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_CODE_WRITE_ALARM_PERMISSION:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists, a return to the activity refreshes the ad and reloads or
     * re-expands based on the manager's stored status: EXPANDED expands again, SAVED reloads with
     * a one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio461427_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Playlist is expandable, so refresh it with a 24 hr age limit
                loadPlaylistWithMaxAge(24 * 3600 * 1000L);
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
        // Marks that a non-configuration instance is being handed over; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves every value that onCreate restores, under the same keys; the dialog's scroll offset is
     * read only while the dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshVisible);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Player type is re-read on each start from the podcast preferences.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start with the START action and player type 0; serviceBound and
        // bindRequested together keep it from binding twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.TorteTro.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if none exists, and onStop unregisters and nulls it, so
        // every start and stop pair registers exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.TorteTro.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioServiceReceiver receiver = new AudioServiceReceiver();
            this.audioServiceReceiver = receiver;
            if (receiver != null) {
                this.broadcastManager.registerReceiver(receiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            SetRingtoneReceiver receiver = new SetRingtoneReceiver();
            this.ringtoneReceiver = receiver;
            if (receiver != null) {
                this.broadcastManager.registerReceiver(receiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.TorteTro.Audio461427.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.TorteTro.Audio461427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.TorteTro.Audio461427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.TorteTro.Audio461427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.TorteTro.Audio461427.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
            this.playlistManagerReceiver = receiver;
            if (receiver != null) {
                this.broadcastManager.registerReceiver(receiver, playlistFilter);
            }
        }

        // Brings the controls up to date right away, even before the service connects.
        this.updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving or expanding.
        if (this.playlistExpandable && !Audio461427_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // A running cache sync is cancelled so it does not touch the activity after it stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both bind flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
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

        // Release field views to eliminate possibility of leak:
        trackTitleView = null;
        seekBar = null;

        // Hides the refresh progress and clears the deferred flag as well.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {

        // -1 means no primary swatch, leaving the controls' background alone; the secondary swatch
        // goes to applyThemeColors, which also treats -1 as "derive from theme".
        if (primary != -1) {
            this.toolbarColor = primary;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(secondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout to the base activity.
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /*
         * Receives the state broadcasts of the audio service.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Drops every broadcast unless the service holds this activity's playlist, so another
            // playlist's playback never drives these controls.
            final String action = intent.getAction();

            // ignore if not the currently loaded playlist
            if (!Audio461427.this.isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.TorteTro.extra.STATE");
                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlayerState constant; valueOf throws for a missing
                // or unknown name.
                switch (AudioService.PlayerState.valueOf(state)) {

                    // Preparing shows the new title and the pause button and resets the time to
                    // zero before audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    break;

                    case Stopped:
                        // Reset the progress indicator and its time label.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing: {
                        // updateSeekBar reloads the duration and restarts the once-a-second
                        // polling for the new playback.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    } break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the time label blinks until playback resumes or stops.
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the current track's row shows the new
                // state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra is read as 0.
                    int position = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String notificationText = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");

                // Show "No Track" for empty text, and clear the text while stopped.
                if (notificationText == null || notificationText.length() == 0)
                    notificationText = getString(R.string.no_track);
                else if (Audio461427.this.audioService != null &&
                    Audio461427.this.audioService.getState() == AudioService.PlayerState.Stopped &&
                    Audio461427.this.statusText != null && !Audio461427.this.statusText.equals(getString(R.string.no_track)))
                    notificationText = "";

                setTrackTitle(notificationText);
            }
            else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
                // A broadcast error message replaces the title; an error without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles the manager's replies: a loaded or expanded playlist replaces the activity's
            // list and is synced into the service, a missing or stale list triggers an expansion,
            // and an expansion error hides the refresh progress.
            final String action = intent.getAction();

            if ("com.TorteTro.Audio461427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tests whether the service has no
                // list or holds the playlist being replaced.
                boolean updateService =
                        (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio461427_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes are applied to the loaded list so that the user's choice
                    // wins over the file's values.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track and player state
                    // into the loaded list. The updateService step below then installs the list
                    // again and resets startPosition to 0.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through the manager, making it the newest
                    // saved copy.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The seek bar is redone after the service gets the new list, and a paused
                    // state restarts the blinking.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.TorteTro.Audio461427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist doesn't exist, or age limit has been exceeded.
                expandPlaylist();
            } else if ("com.TorteTro.Audio461427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a load, except no save is sent here and the seek bar is left
                // alone; the refresh progress is hidden afterwards.
                boolean updateService =
                        (audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio461427_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.TorteTro.Audio461427.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
                    // UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.TorteTro.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the files on disk
     * and with what the audio service is currently playing.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs, since doInBackground dereferences it at its first
         * line.
         */
        Audio461427 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // storageReady gates trust in cached files, and downloadAllowed gates re-queueing
                // of downloads.
                boolean storageReady = NetworkState.canUseCache();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, or none, the current item is an AudioItem.empty()
                    // placeholder that serves as the match target for isSameTrack.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // An entry marked downloaded whose file is missing, or whose storage
                            // is unusable, loses its downloaded flag.
                            if (cacheItem.downloaded) {
                                if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are queued again for download while connected, for
                            // downloadable non-stream items.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrent)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry is set to STREAMING, PLAYING or PAUSED to
                        // match the service; in any other service state the item is skipped
                        // without counting a change.
                        if (playingThisPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a service there is no playback to mirror, so only the downloaded
                    // flag and the DOWNLOADED state are reconciled with the disk.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
