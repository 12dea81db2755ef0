/*
 * Runs one audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and drives playback through a bound AudioService using startService intents and direct calls.
 * onStart binds the service and registers local broadcast receivers, and onStop saves the list,
 * unbinds and unregisters them, so service state is only reliable between those two callbacks.
 * Loading and expanding run in Audio461436_PlaylistManager, which passes the list through its
 * static current-playlist slot and reports back by broadcast. Shuffle and repeat modes live in
 * shared preferences and are pushed to both this screen's list and the service's list. Context
 * menu actions set sounds after a two-step permission flow, share text, or open a track info
 * dialog filled by background tasks.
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

import com.TorteTro.AudioService.PlayerState;
import com.TorteTro.CacheItem.CacheState;
import com.TorteTro.Playlist.AdvanceReason;
import com.TorteTro.Playlist.PlaylistExpander;
import com.TorteTro.Playlist.PlaylistLoadMode;
import com.TorteTro.Playlist.RepeatMode;
import com.TorteTro.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's track-click and
 * context-menu callback, so a tap on a row reaches playTrack and a long press reaches
 * onCreateTrackContextMenu. The shared playlist field links the adapter, the service and the
 * playlist manager results.
 */
public class Audio461436 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen. The storage permission requests use the
     * MENU_SET_* ids as request codes, so this value has to stay distinct from them for
     * onActivityResult and onRequestPermissionsResult to tell the two flows apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group id for the track info entry. Every entry added in
     * onCreateTrackContextMenu carries its action as the group id and the track index as the item
     * id.
     */
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Group ids for the sound and share entries. The first three also serve as permission request
     * codes, so onRequestPermissionsResult maps a result straight back to the sound type the user
     * picked.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;

    /**
     * Group ids for cache actions handled in onContextItemSelected; onCreateTrackContextMenu as
     * shown adds no entries with these groups.
     */
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_QUEUE = 12;
    private static final int MENU_CANCEL = 13;
    private static final int MENU_REPLAY = 14;
    private static final int MENU_LISTEN = 15;
    private static final int MENU_PAUSE_CACHED = 16;
    private static final int MENU_STOP_CACHED = 17;
    private static final int MENU_REPLAY_CACHED = 18;
    private static final int MENU_DELETE = 19;

    /**
     * File name the playlist manager saves to and loads from; the download path also passes it to
     * createLoadIntent so the service can reload the same saved list.
     */
    private static final String PLAYLIST_FILENAME = "Audio461436_playlist.json";
    /**
     * Maximum age given to the load request: 24 * 60 * 60000 = 86,400,000 ms, one day. onCreate
     * passes 0 instead when a dialog is being restored.
     */
    private static final long AUTO_REFRESH_MILLISECS = 24 * 60 * 60000L; // 24 hours

    /**
     * Ids of the two managed dialogs; onCreateDialog builds them once and onPrepareDialog refills
     * or starts work each time one is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean sActive = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Resource id of the app name, looked up once in onCreate and used as the fallback share text
     * when no track text is available.
     */
    int appNameId = -1;

    /**
     * Set from the toolbar swatch callback and used as the background of the music controls.
     */
    private int toolbarColor;

    // Outstanding permission request.
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this holds the action waiting on a permission; -1 in both
     * means nothing is pending. Every cancel, deny and completion path resets the two fields
     * together, and onRequestPermissionsResult reads the index from here.
     */
    private int pendingItemIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One toast reused by showToast, so rapid shuffle or repeat toggles replace the visible
     * message instead of stacking new toasts.
     */
    private Toast toast = null;

    /**
     * Initial tints until applyThemeColors runs at the end of onCreate. The accent tints the
     * active controls; the inactive color tints the shuffle and repeat indicators when those modes
     * are off.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * The list this screen shows and hands to the service. It is replaced by the service's
     * instance in onServiceConnected and by the manager's result in PlaylistManagerReceiver, so
     * the adapter has to be repointed whenever it changes.
     */
    private Playlist playlist;
    /**
     * True when the track arrays need expanding through the playlist manager; it chooses between
     * the asynchronous load/expand path and a synchronous build, and decides whether onStop saves
     * the list.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the list exist. onCreate sets it false,
     * and onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when a non-configuration instance is handed over for recreation and cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * serviceBinding is raised before bindService and lowered only when onStop unbinds, so onStart
     * does not issue a second bind while the first is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * Cache service binding state; set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi currentDialogTask;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refresh action item, null until the options menu exists or after the refresh entry is
     * removed. refreshSpinning records a spinner start asked for while the item was missing, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh entry; saved with the instance so a rotation
     * keeps the same menu.
     */
    private boolean needsRefresh;
    /**
     * Switches for the context menu entries; onContextItemSelected checks them again before
     * acting.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Last text written to the title view. It is saved with the instance and compared with the
     * no_track string to decide whether incoming service text may overwrite it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean titleBlinkOn = false;

    /**
     * Blinks the current-time label while paused: each tick flips its visibility and the flag.
     * stopTitleBlink forces the label visible again so it never stays hidden after blinking ends.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private SeekBar seekBar;

    /**
     * Created on the activity's thread, so runnables posted from the info task callbacks run on
     * the UI thread where dialogs and toasts are allowed.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int lastDisplayRotation = -1;

    /**
     * Track index taken from the launching intent, -1 for none. It is consumed by
     * onServiceConnected or by refreshList, whichever first has both a playlist and the service,
     * and reset to -1 there.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect it syncs this screen with the service's list,
     * then runs any autoplay that was waiting for the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service; if that reference is already cleared,
            // audioService stays null and every later step that needs it is skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first so the seek bar and buttons match whatever the
            // service is already doing before any list is handed over.
            refreshPlaybackUi();

            // The blink normally starts on a Paused broadcast, which could have been missed while
            // unbound, so it is restarted here when the service sits paused on this list.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == PlayerState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service adopts this screen's list with no start offset and no
                // auto-resume, so a later play starts cleanly from the list's own current index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track requested by the launching intent wins over the generic autoplay; both
                // flags are cleared so refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }

                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are redrawn after the sync because the effective modes may fall back to
            // the playlist or the service when no preferences are available.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; onStop checks it before unbinding.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Keeps the cache service reference and loads the shared index, then folds this
            // screen's own index into it as the existing comments describe.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Make sure main cache index is loaded.
            audioCacheService.selectCache("audio_cache.dat");

            // Merge the cache index for this activity.
            audioCacheService.mergeAndDelete("Audio461436_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The dialog task reference is dropped together with the binding.
            cacheBound = false;
            currentDialogTask = null;
        }
    };

    /**
     * Self-rescheduling updater for the seek bar: once a second while playing it copies the
     * service position into the bar and the current-time label.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // -1 means the service has no position; the bar receives that value and the label
                // shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // Rescheduling only while playing lets the loop die on pause or stop;
                // refreshPlaybackUi starts a new one when playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Root view of the track info dialog, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo and the trackInfo* values describe the dialog's content; they round-trip
     * through the saved instance state so a recreated screen can show the same dialog.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched; set while the progress dialog is up and saved with the
     * instance so onPrepareDialog can restart the fetch after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled from the progress dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Stream uri that isNewHtml compares against; saved and restored with the instance state.
     */
    volatile String lastHtml;

    /**
     * Builds the share text for one item. With a title it gives 'title (artist, album, year)'
     * using only the parts present, and a remote item also gets its uri after a space; without a
     * title the uri alone is used. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Worked cases: title T with artist R and year Y gives 'T (R, Y)'; album A and
                // year Y only gives 'T (A, Y)'; no extra parts gives just 'T'.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText = title + " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else {
                        if (haveAlbum) {
                            nowPlayingText += album;
                            if (haveYear) {
                                nowPlayingText += ", " + year;
                            }
                        }
                        else if (haveYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = title;
                }

                // Remote items carry their address so the recipient can open the same stream or
                // file.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else {
                // Untitled item: the uri stands in for the title; a null or empty uri leaves the
                // text empty before wrapping.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second permission step, reached after write-settings is granted: it makes sure external
     * storage can be written, then applies the sound. The pending fields are stored first because
     * a grant arrives later in onRequestPermissionsResult, which reads pendingItemIndex. When
     * storage permission is already held the sound is applied at once and the pending state
     * cleared.
     */
    private void requestStorageForSetting(int id, int itemIndex) {

        pendingRequestCode = id;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When Android asks for a rationale the user confirms first; only the positive button
            // issues the request, using pendingRequestCode so the result maps back to the chosen
            // sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the rationale dialog drops the pending action.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio461436.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            // Any other button value is treated like cancel.
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, onCancel);
            }
            else {
                // No rationale needed: the request goes straight out with the menu id as the
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, id);
            }
        }
        else {
            // Permission already held: the menu id selects the RingtoneManager type. Any other id
            // applies nothing but still clears the pending state below.
            switch (id) {
                case MENU_SET_RINGTONE:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_SET_ALARM:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case MENU_SET_NOTIFICATION:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Handles the return from the system write-settings screen. The permission is re-checked
     * rather than trusting resultCode, because the user may leave that screen without changing
     * anything.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS:
                // Have come back from Android settings.  Check permission status.
                if (canWriteSettings()) {
                    // Both values must still be set; a cancel in between would have reset them to
                    // -1, and then nothing is applied.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        // Permission granted.  Proceed with saving file.
                        requestStorageForSetting(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    // Permission still missing: the pending action is dropped so a later storage
                    // grant cannot apply it.
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and mode indicators. Play, pause and stop are sent as service
     * intents so the service carries them out even if this screen unbinds right after.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {

            case R.id.play:
                // Play gives the service this list and starts at the list's current index, 0 when
                // there is no list. Nothing happens until the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.TorteTro.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventTag();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio461436");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.prev:
                // When the service plays this list it moves to the previous track itself.
                // Otherwise only the local current index moves and the rows are redrawn so the
                // highlight follows, with no playback started.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                // Same split as previous: the service advances when it plays this list, otherwise
                // the local list moves with AdvanceReason.MANUAL and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // The toggle reads the effective mode rather than a local flag, so it always flips
            // whatever was last stored in preferences.
            case R.id.indicator_shuffle:
                if (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                RepeatMode mode = getEffectiveRepeatMode();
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
                break;
        }
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state, then either builds the
     * list synchronously or asks the playlist manager to load it. The manager path finishes later
     * in PlaylistManagerReceiver, so playlist can still be null after this method returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio461436_activity_title);

        // The controls layout is inflated into the stub; setInflatedId(View.NO_ID) keeps the
        // inflated root's own id instead of giving it a new one.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The button fields are filled lazily here and in updatePlayPauseButtons, so whichever
        // runs first does the lookup.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; a value other than -1 skips the lookup.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean showDialog = false;
        // Restores dialog state. showDialog turns true when either the info dialog or the info
        // progress dialog was open, which later makes the load pass 0 as its maximum age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showDialog |= showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showDialog |= (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is written back right away so the controls show it before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack names a track to start once both service and list exist; it is -1 when the
        // extra is absent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, for example after a rotation, no new
        // request is made; the running one reports through the registered receiver.
        if (!Audio461436_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461436_track_types, R.array.Audio461436_track_files);

            // Expandable lists go through the manager and keep the refresh entry. A normal start
            // accepts a saved list up to a day old, while a restored dialog passes 0.
            if (playlistExpandable) {
                needsRefresh = true;
                long refreshMillis = AUTO_REFRESH_MILLISECS;
                if (showingTrackInfo || showDialog) {
                    refreshMillis = 0;
                }
                loadPlaylist(refreshMillis);
            }
            else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the current shuffle and repeat modes and shown immediately.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audio461436/playlist_26";
                expander = expander.addTracks(this,
                        R.array.Audio461436_track_files,
                        R.array.Audio461436_track_titles,
                        R.array.Audio461436_track_descriptions,
                        R.array.Audio461436_track_types
                );
                expander.loadMode = PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes these flags; after recreation the saved values already
            // hold them.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio461436_track_types, R.array.Audio461436_track_files);
            }
            // While an expand runs the spinner is requested; if the menu item does not exist yet
            // the request is remembered in refreshSpinning.
            if (Audio461436_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the accent is taken from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs once; their content is set each time they are shown in
     * onPrepareDialog. Closing the info dialog by OK or by cancel clears showingTrackInfo so it is
     * not reopened after a rotation.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog;
        switch (which) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dlg, int whichButton) {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, forgets the item and
                // removes the dialog, so the next request builds and prepares a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(which);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu; share is forced into the toolbar when enabled and removed
     * otherwise, and refresh is kept only while needsRefresh is set.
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
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The item is captured before starting a spinner that was requested earlier, when no item
        // existed yet.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the item and service references; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu actions. Handled items return true; unhandled ones go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Repeat choices apply only when a list exists; without one they are passed to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                return super.onOptionsItemSelected(item);

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                return super.onOptionsItemSelected(item);

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                return super.onOptionsItemSelected(item);

            // Shuffle choices are applied even without a list, since setShuffleMode also updates
            // the service list and preferences, and are then passed to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(item);

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(item);

            case R.id.refresh:
                // Remember current position in list.  After we build the new playlist and tell the recycler
                // to refresh itself, we will then be able to restore the remembered position.
                saveListPosition();
                expandPlaylist();
                getEventTag();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio461436");
                break;

            // This screen offers no jump to the current track and only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            // Share text prefers what the service reports as now playing and ignores the no_track
            // placeholder; remote items add their uri. Without a service track it uses the list's
            // current item, and as a last resort the app name.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground, so refreshList can
     * restore it after a reload or recreation.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    /**
     * For the info dialog it copies the trackInfo* values into the view and hides each section
     * whose text is empty. For the progress dialog it starts the fetch for pendingItem; because
     * this runs on every show, a recreated screen restarts the fetch from the saved item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo &&  trackInfoView != null) {

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty title falls back to a placeholder; every other section is hidden
                    // completely when its text is empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after layout; scrolling a view that has
                        // not been laid out yet would not move it.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Three info sources: live streams query the stream itself, assets read tags through
            // an asset descriptor, and other items read tags from their uri. Each listener ends in
            // showTrackInfo, which clears the pending state.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream uri equal to lastHtml skips the fetch and shows an empty result.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener trackNotifiable = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        TrackLoader loader = new TrackLoader(trackNotifiable);
                        pendingInfoTask = loader;
                        loader.execute(new String[]{ item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoTask.Listener assetNotifiable = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(assetNotifiable);
                        pendingInfoTask = assetTask;

                        try {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder, or the fixed folder
                            // name when there is no list. Example: folder F and uri a.mp3 open
                            // F/a.mp3; an empty folder leaves the uri unchanged.
                            String assetFolder = (playlist != null) ? playlist.folder : "Audio461436/playlist_26";
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{ afd });
                        } catch (IOException e) {
                            // A missing asset clears the pending state and reports failure;
                            // removing the dialog is posted because this code runs while the
                            // dialog is being prepared.
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio461436.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    else {
                        StreamInfoTask streamTask = new StreamInfoTask(assetNotifiable);
                        pendingInfoTask = streamTask;
                        streamTask.execute(new String[]{ item.uri });
                    }
                }
            }
            else if (mainHandler != null) {
                // Without a pending item the progress dialog is closed with an error, posted for
                // the same reason.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio461436.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Marks the current shuffle and repeat choices as checked in their submenus each time the menu
     * opens; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resId = (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getEffectiveRepeatMode();
                int resId;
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
                    default:
                        resId = R.id.repeat_mode_off;
                }
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage request. The request codes are the MENU_SET_* ids, so a grant applies
     * the matching sound to pendingItemIndex. The pending state is cleared on every path,
     * including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_SET_RINGTONE:
                // An empty result array means the request was interrupted, and it is treated like
                // a denial.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            case MENU_SET_NOTIFICATION:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Coming back from the background: a list the manager left EXPANDED is expanded again, and a
     * SAVED one is reloaded with the one-day limit. Other states trigger nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistState = Audio461436_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistState == PlaylistStatus.SAVED) {
                loadPlaylist(Audio461436.AUTO_REFRESH_MILLISECS);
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
        // Marks that a configuration change is handing over an instance; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state read back in onCreate. The scroll position is read
     * from the live dialog so a restored dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
     * Binds the service and registers the local receivers. Each receiver is registered only while
     * its field is null, and onStop nulls them, so every start/stop pair registers once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service when needed; the result arrives in
            // serviceConnection.
            Intent intent = new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
            filter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            filter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            filter.addAction("com.TorteTro.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.TorteTro.Audio461436.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TorteTro.Audio461436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TorteTro.Audio461436.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TorteTro.Audio461436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TorteTro.Audio461436.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the bind completes, so it usually shows the no-track state until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, then releases
     * everything onStart acquired.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio461436_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cleared so setTrackTitle and refreshPlaybackUi look the views up again on the next
        // start.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * -1 means the swatch gave no default color, and the controls keep their background; the
     * accent is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int accentColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461436_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public void onTrackClick(int itemNum) {

        if (itemNum < 0) {
            return;
        }

        playTrack(itemNum);

        getEventTag();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio461436");
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Each entry stores its action as the group id and the track index as the item id, which
     * onContextItemSelected decodes. The ringtone entry is offered only when hasPhoneService
     * reports a phone.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemNum) {

        if (playlist == null || !playlist.isValidIndex(itemNum)) {
            return;
        }

        AudioItem item = playlist.getItem(itemNum);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, itemNum, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (contextRingtoneEnabled && hasPhoneService()) {
            menu.add(MENU_SET_RINGTONE, itemNum, 0, R.string.audio_context_menu_ringtone);
        }
        if (contextNotificationEnabled) {
            menu.add(MENU_SET_NOTIFICATION, itemNum, 0, R.string.audio_context_menu_notification_sound);
        }
        if (contextAlarmEnabled) {
            menu.add(MENU_SET_ALARM, itemNum, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (contextShareEnabled) {
            menu.add(MENU_SHARE, itemNum, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track index; -1 goes to the base class.
        final int itemNum = item.getItemId();
        if (itemNum == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {

            // Setting a sound needs write-settings permission first; storage permission is
            // requested only after that step has passed.
            case MENU_SET_RINGTONE:
                if (contextRingtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSetting(MENU_SET_RINGTONE, itemNum);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_SET_RINGTONE, itemNum);
                    }
                }
                break;

            case MENU_SET_NOTIFICATION:
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSetting(MENU_SET_NOTIFICATION, itemNum);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_SET_NOTIFICATION, itemNum);
                    }
                }
                break;

            case MENU_SET_ALARM:
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSetting(MENU_SET_ALARM, itemNum);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_SET_ALARM, itemNum);
                    }
                }
                break;

            // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
            // pendingItem.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemNum);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENU_SHARE:
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemNum);
                        if (shareItem != null) {
                            String nowPlayingText = buildNowPlayingText(shareItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case MENU_REPLAY:
            case MENU_LISTEN:
                playTrack(itemNum);
                getEventTag();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio461436");
                break;

            // Downloads a track and arranges for it to play afterwards: a PendingIntent replays
            // this index from this list, with a load intent so the service can reload the saved
            // list. The bound cache service is used when present, otherwise a DOWNLOAD intent.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemNum);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents from matching existing
                        // ones; PendingIntents with the same request code and an equal intent
                        // resolve to the same token.
                        int pendingIntentId = IdGenerator.next();

                        Playlist trackPlaylist = playlist;
                        String trackTitle = currentItem.title;

                        Intent done = new Intent("com.TorteTro.audio.action.PLAY", null, this, AudioService.class);
                        done.putExtra("com.TorteTro.extra.TRACK_INDEX", itemNum);
                        done.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

                        if (trackPlaylist != null) {
                            done.putExtra("com.TorteTro.extra.PLAYLIST_ID", trackPlaylist.id);
                        }

                        done.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX", Audio461436_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            done.putExtra("com.TorteTro.extra.TITLE", trackTitle);
                        }
                        Intent intent = Audio461436_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
                        done.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        PendingIntent pending = PendingIntent.getService(this, pendingIntentId, done, 0);
                        if (pending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.uri, false, true, pending);
                            }
                            else {
                                final Intent serviceIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.TorteTro.extra.FROM_URI", currentItem.uri);
                                serviceIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", pending);
                                startService(serviceIntent);
                            }
                            getEventTag();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio461436");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_QUEUE:
                if (playlist != null) {
                    // Queues a download without autoplay; live streams and items that cannot be
                    // downloaded are skipped.
                    AudioItem currentItem = playlist.getItem(itemNum);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(currentItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.TorteTro.extra.FROM_URI", currentItem.uri);
                            serviceIntent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case MENU_CANCEL:
                // Cancel needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(itemNum);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;

            case MENU_DELETE:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemNum);
                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(currentItem.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.TorteTro.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.TorteTro.extra.FROM_URI", currentItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case MENU_PAUSE_CACHED:
                Intent playIntent = null;
                // Pause and stop act only when the service plays this list and the selected row is
                // its current track.
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(itemNum)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                if (playIntent != null) {
                    startService(playIntent);
                }
                break;

            case MENU_STOP_CACHED:
                playIntent = null;
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(itemNum)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                if (playIntent != null) {
                    startService(playIntent);
                }
                break;

            case MENU_REPLAY_CACHED:
                boolean changed = false;
                // Replay on the current track seeks to 0 and resets the cached size; on any other
                // track only the size is reset, which needs the cache service. Rows are redrawn
                // after either change.
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(itemNum)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(itemNum), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(itemNum), 0);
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
        return true;
    }

    /**
     * Returns the fixed tag "audio_event".
     */
    private static String getEventTag() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label used in error toasts; any type other than the three RingtoneManager types passed in
     * this file throws.
     */
    private String getSoundTypeLabel(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Checks in order that storage is mounted, the index is valid, the item is not a live stream,
     * and a ringtone has phone hardware; each failure shows its own toast. On success
     * SetRingtoneService gets the item, its folder and the type.
     */
    private void setItemAsSound(int itemNum, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)),  Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemNum) ? playlist.getItem(itemNum) : null;
            if (item != null) {

                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the pending state, then posts the dialog update to mainHandler so it runs on the
     * activity's thread whichever thread the callback came from.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    TrackInfo2 tags = (info != null && !item.type.isLiveStream()) ? info : TrackInfo2.empty();
                    // Compared by reference, so only the instance returned by TrackInfo2.empty()
                    // counts as "no info". Only a live stream gets the stream block.
                    if (item.type.isLiveStream() && info != null && info != TrackInfo2.empty()) {
                        // Stream title example: name N and song S give N, two line separators,
                        // then S; an empty song leaves N alone.
                        String separator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        String text;
                        String status;
                        // A non-zero status shows the online label; the listener, peak, max and
                        // bitrate lines follow, one per line.
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        text = status;

                        text += separator;
                        text += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);

                        text += separator;
                        text += getString(R.string.metadata_peak_listeners,
                                info.peakListeners);

                        text += separator;
                        text += getString(R.string.metadata_max_listeners,
                                info.maxListeners);

                        text += separator;
                        text += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = text;
                    }
                    else {
                        trackInfoTitle = (tags.getSongTitle().length() > 0) ? tags.getSongTitle() : item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from a file's metadata. For a live stream they
                    // are blanked so those sections of the dialog stay hidden.
                    trackInfoArtist = tags.artist;
                    trackInfoAlbum = tags.album;
                    trackInfoYear = tags.year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastHtml; null counts as not new.
     */
    private boolean isNewHtml(String html) {
        boolean notNew = (html == null || html.equals(lastHtml));
        return !notNew;
    }

    // True when the cache service reports an existing local file for the given name.
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * First permission step. It stores the pending action, then asks the user before opening the
     * system screen for this package. The result returns through onActivityResult as
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int id, final int itemIndex) {

        // Stored before the dialog so onActivityResult knows which sound and track to continue
        // with.
        pendingRequestCode = id;
        pendingItemIndex = itemIndex;

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package; the answer
                        // returns to onActivityResult as REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.TorteTro"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Storage counts as available only in the exact MEDIA_MOUNTED state; read-only media counts as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value; back or outside
     * touches go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        DialogInterface.OnClickListener onClick = onClickListener;

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * With the menu item present the action view is expanded now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * The remembered request is cleared either way, so a later menu build does not restart the
     * spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Resolves the accent and inactive tints and applies them to the controls. -1 means take the
     * accent from the toolbar theme; any other value is used directly.
     */
    private void applyThemeColors(int accentColor) {

        if (accentColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            this.accentColor = accentColor;
        }
        // Fallback when the theme attribute cannot be resolved: the inactive tint equals the
        // accent.
        this.inactiveColor = this.accentColor;

        // Dimmed variant of the accent color for the inactive indicators.
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), this.accentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(this.accentColor);
        }

        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(this.accentColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(this.accentColor);
        }
    }

    /**
     * Re-finds the seek bar and syncs all controls with the service. Without a service, or with
     * the service on another list, everything resets to zero and no track. Otherwise it sets the
     * range, position and total time, starts the progress loop while playing, and installs the
     * seek listener.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // The service text replaces the title only when no title view or text exists or it
                // still shows no_track, so an error message from the receiver is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos;
                pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                pos = audioService.getDuration();
                // A duration of -1 shows 0:00.
                setTotalTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only user drags seek; the setProgress calls from the progress loop also fire
                    // this callback but with fromUser false.
                    if (!fromUser || audioService == null) {
                        return;
                    }

                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                    // Do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                    // Do nothing
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and while the
     * service is on this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean on = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(on ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(on ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still records the
     * latest title.
     */
    private void setTrackTitle(String title) {

        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Forces the label visible, since the blinker may have stopped it in its hidden phase.
     */
    private void stopTitleBlink() {

        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * SHUFFLE changes only the tint; SEQUENTIAL and any other value also reset the icon.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        switch (shuffleMode) {
            case SHUFFLE:
                shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK has its own icon; ALL_TRACKS shares the OFF icon and differs only by tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {

        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The list travels through the manager's static slot and only the file name goes in the
     * intent, so setCurrentPlaylist has to come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.TorteTro.Audio461436.PlaylistManager.action.SAVE", null, this, Audio461436_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio461436_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a list carrying only the id, modes and owner, and sends the resource
     * ids to fill it. SAVE_AFTER_EXPANDING asks for a save, and the result returns as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.TorteTro.Audio461436.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461436_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio461436/playlist_26";
        expander.loadMode = PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio461436_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461436_track_files);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461436_track_titles);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461436_track_descriptions);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461436_track_types);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The answer returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands on the
     * latter.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.TorteTro.Audio461436.PlaylistManager.action.LOAD", null, this, Audio461436_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current list, restores the
     * scroll position, and runs any autoplay that was waiting for the list.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461436);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {

            // The launch-requested track is consumed here even when the service state blocks
            // playback, so it is tried only once.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay is honoured only when the service is stopped or paused on a different
                // list. A service paused on this same list is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending autoplay the method returns before clearing anything.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as above for track 0: a stopped service, or one paused on another
                // list, starts; one paused on this list stays paused.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private void saveListPosition() {

        if (layoutManager == null) {
            return;
        }
        // -1, when no row is fully visible such as an empty list, is stored as 0. commit writes
        // synchronously before returning.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // The list's player state and current index are stored next to the scroll
                    // position.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        // Defaults to the top when nothing was saved.
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * True only when both the service and a list exist and the service's list is the same list by
     * isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean sameList = false;
        if (audioService != null && playlist != null) {
            sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return sameList;
    }

    private SharedPreferences getAppPreferences() {
        // A named preferences file shared by any code using the same name, unlike getPreferences,
        // which is private to this activity.
        return getSharedPreferences("com.TorteTro.AudioActivity", Context.MODE_PRIVATE);
    }

    private ShuffleMode readSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name;
            // an absent key yields SEQUENTIAL.
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private RepeatMode readSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Same as the shuffle read: an absent key yields OFF.
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Preferences win; the list's mode, then the service's mode, are consulted only when no
     * preferences object is available.
     */
    private ShuffleMode getEffectiveShuffleMode() {
        ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode getEffectiveRepeatMode() {
        RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to both lists, redraws the indicator, persists the choice and shows the
     * toast. When the service holds the same instance or an identically ordered list it is not
     * shuffled a second time.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The service takes its mode through setRepeatMode while the local list's field is set
     * directly; the choice is persisted like shuffle.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Empty or null messages are skipped so the shared toast never shows blank text.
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
     * Hands an updated list to the service while keeping its current track. If the service plays a
     * list that is not equal, the playing item is located in the new list by the old current index
     * when it still matches, else by item, else by uri. Example: an item at index 3 moved to index
     * 5 resolves to 5.
     */
    private void updateServicePlaylist(Playlist updatedPlaylist) {

        if (audioService == null || updatedPlaylist == null) {
            return;
        }

        Playlist playingPlaylist = audioService.getPlaylist();
        if (playingPlaylist != null) {
            Playlist.logState();
            if (!playingPlaylist.isEqualTo(playlist)) {
                if (!playingPlaylist.isSamePlaylist(updatedPlaylist)) {
                    // Nothing to do if different than existing playlist.
                    return;
                }

                // -1 means the old list had no current index, so the search starts from the
                // service's current item.
                int index = playingPlaylist.getCurrentIndex();
                if (index == -1) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    index = -1;
                    if (currentItem != null) {
                        index = updatedPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = updatedPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                }
                else {
                    AudioItem current = playingPlaylist.getItem(index);
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The old index points at a different item than the service plays, so the
                    // index is not trusted and the item is searched again.
                    if (!AudioItem.areSame(current, currentItem)) {
                        index = -1;
                        if (currentItem != null) {
                            index = updatedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = updatedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                }
                // An index not found stays -1 and leaves the new list's current index unchanged.
                if (updatedPlaylist.isValidIndex(index)) {
                    updatedPlaylist.setCurrentIndex(index);
                }
            }
            // The service's state is copied so the rows show playing or paused correctly.
            updatedPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(updatedPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Makes the track current, looks the item up through the adapter, and needs both the item and
     * the service. It sends a play intent with the index and binds again when not bound, otherwise
     * refreshes the controls.
     */
    private void playTrack(int itemNum) {

        if (playlist != null) {
            playlist.setCurrentIndex(itemNum);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(itemNum);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.TorteTro.extra.TRACK_INDEX", itemNum);
            startService(i);
            // Nulled so setTrackTitle finds the view again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Applies service broadcasts to the controls; every broadcast is ignored while the service
     * plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.TorteTro.extra.STATE");

                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

                // A missing or unknown state string makes valueOf throw.
                switch (PlayerState.valueOf(state)) {
                    // Preparing resets position and time and shows pause, since playback is about
                    // to start.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows play and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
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
                        stopTitleBlink();

                        // The title is blanked unless it already shows the no-track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so the current row's indicator follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {

                    int seekPos = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                return;
            }

            if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the placeholder; while stopped, incoming text over a real
                // title is replaced with empty.
                String nowPlayingText = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for track changes.
                return;
            }

            if ("com.TorteTro.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Adopts lists the manager loaded or expanded, falls back to expanding when nothing was
     * loaded, and stops the spinner when expanding fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean updateService = true;

            if ("com.TorteTro.Audio461436.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is false when there is no service or it holds another list,
                // compared against the list held before the new one is adopted.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio461436_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The saved modes override those stored with the loaded list before it is
                    // pushed to the service and screen.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // The loaded list is saved again through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
                return;
            }

            if ("com.TorteTro.Audio461436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
                return;
            }

            if ("com.TorteTro.Audio461436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audio461436_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no expanded list was available.
                stopRefreshSpinner();
                return;
            }

            // Only ERROR broadcasts are examined; an ERROR_EXPANDING status stops the spinner.
            if (!"com.TorteTro.Audio461436.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.TorteTro.Audio461436.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Recognizes the two ringtone service actions and returns early for any other.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean done = "com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean error = "com.TorteTro.SetRingtoneService.ERROR".equals(action);

            if (!done && !error) {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the player's current track in the
     * background, then redraws rows if anything changed. It reads the activity's fields directly,
     * so activity has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio461436 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {

            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Cache use and connectivity are sampled once for the whole pass.
                boolean cacheEnabled = NetworkState.canUseCache();
                boolean isOnline = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, sameTrack is computed against
                    // AudioItem.empty().
                    AudioItem audioItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {

                            String url = trackItem.uri;
                            boolean sameTrack = trackItem.isSameTrack(audioItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                // A downloaded flag whose file is missing, or whose cache use is
                                // disabled, is cleared.
                                if (item.downloaded) {
                                    boolean cached = (cacheEnabled && activity.isCachedFilePresent(item.fileName));
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheState.DOWNLOADED) {
                                    boolean cached = (cacheEnabled && activity.isCachedFilePresent(item.fileName));
                                    if (cached) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheState state = item.state;

                                // Queued entries are queued again while online, if the track can
                                // still be downloaded.
                                if (isOnline && state == CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                }
                                else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!sameList || !sameTrack)) {
                                    // Only the current track of the playing list can be playing.
                                    activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update status of the track currently being played.
                            if (sameList && sameTrack) {
                                // Runs after the cleanup above, so the current track ends marked
                                // STREAMING, PLAYING or PAUSED.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file reconciliation runs; there is no current
                    // track to mark.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {

                            String url = trackItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.downloaded) {
                                    if (cacheEnabled && activity.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (item.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {

            // A cancelled task skips the redraw.
            boolean changed = ((Boolean)result).booleanValue();
            if (isCancelled()) {
                return;
            }

            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
