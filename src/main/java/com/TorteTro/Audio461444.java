/*
 * Shows a playlist of audio tracks and drives playback through a bound audio service, with a
 * playlist manager service and an audio cache service as helpers. A playlist is either built at
 * once from resource arrays or, when its tracks must be expanded, requested from the playlist
 * manager, whose local broadcasts reach PlaylistManagerReceiver and hand the result to the service
 * through expand(). Playback state comes back through AudioServiceReceiver and a one-second
 * progressUpdater loop, which keep the seek bar, times, title and play/pause buttons in step, but
 * only while the service plays this activity's playlist. Receivers and the service binding live
 * between onStart and onStop. Per-track context menu items start downloads, cache edits, sharing,
 * a two-step track info dialog and a permission chain that ends in setting a ringtone,
 * notification or alarm sound.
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
import android.graphics.drawable.Drawable;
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
 * Audio activity that shows a playlist and controls playback through AudioService.
 */
public class Audio461444 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener

{
    // Fields used to save activity state
    private static final String TITLE_TEXT = "StatusText";
    /**
     * Each key below is written in onSaveInstanceState and read back in onCreate, so a key must
     * stay the same on both sides for its value to survive recreation of the activity.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_STATUS_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request, and it differs from the storage permission
     * codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;

    // Possible values for pendingPermissionRequest and onRequestPermissionResult requestCode
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_ALARM = 3;

    // Context menu item groups
    private static final int RINGTONE_MENU_ITEM_GROUP = 1;
    /**
     * Every context menu item uses its group id for the action and its item id for the track
     * index, so onContextItemSelected reads both; the group ids must stay distinct from one
     * another.
     */
    private static final int NOTIFICATION_MENU_ITEM_GROUP = 2;
    private static final int ALARM_MENU_ITEM_GROUP = 3;
    private static final int SHARE_MENU_ITEM_GROUP = 4;
    private static final int TRACK_INFO_MENU_ITEM_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_ITEM_GROUP = 11;
    private static final int DOWNLOAD_MENU_ITEM_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ITEM_GROUP = 13;
    private static final int PLAY_MENU_ITEM_GROUP = 14;
    private static final int START_MENU_ITEM_GROUP = 15;
    private static final int PAUSE_MENU_ITEM_GROUP = 16;
    private static final int STOP_MENU_ITEM_GROUP = 17;
    private static final int RESET_MENU_ITEM_GROUP = 18;
    private static final int DELETE_MENU_ITEM_GROUP = 19;

    /**
     * Order value passed to every menu.add call; since all items use 0, they appear in the order
     * they are added.
     */
    private static final int GROUP_FIRST_ITEM = 0;

    // Playlist is expandable if its tracks have to be expanded by the playlist manager.
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both a playlist and the service are available;
     * onServiceConnected and refreshPlaylistAdapter clear it once they act on it.
     */
    private boolean pendingPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it again.
     */
    private boolean configurationChanging;

    // Playlist view components
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    // Set in onCreateOptionsMenu when we need to show a refresh action.
    private MenuItem refreshMenuItem;

    // Start the progress spinner for the refresh menu item when refreshMenuItem
    // becomes non-null.
    private boolean refreshSpinning;

    // If needsRefresh is false, there will be no Refresh option.
    private boolean needsRefresh;

    // True if info for trackInfoItem is being displayed.
    boolean showingTrackInfo;

    /**
     * The activity's playlist; onServiceConnected may swap in the service's own instance and
     * manager broadcasts replace it, so code must read the field each time rather than keep an old
     * reference.
     */
    private Playlist playlist;

    /**
     * Null until onServiceConnected and again after onDestroy; code reading it checks for null
     * first or goes through isPlayingThisPlaylist, which does.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart or a playTrack call doesn't bind
     * again before onServiceConnected sets serviceBound; onStop clears both flags.
     */
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    // Service used for track cache management.
    private AudioCacheApi cacheServiceTask;
    /**
     * Bound cache service instance; while it is null, the delete and download actions fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    // Reports results of ringtone-setting operation.
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager for receiving notifications from local services.
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Set while retrieving track info.
    AudioItem trackInfoItem;
    /**
     * The running track info retrieval; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of the result dialog, made in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // Request code used with ActivityCompat.requestPermissions() and the track it applies to.
    private int pendingPermissionRequest = -1;
    /**
     * -1 in both fields means no request is pending; they are set and reset together, once the
     * request is answered, refused or cancelled.
     */
    private int pendingItemIndex = -1;

    // Stream address whose status should not be requested again.
    volatile String lastBadStatusHtml;

    /**
     * When the audio service binds, this adopts or supplies the playlist and then plays any track
     * that was requested before the binding finished.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service comes from the binder's serviceRef, and get() may give null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist sync, so the controls first show whatever the service is
            // already playing.
            refreshPlaybackUi();

            // A service paused on this playlist is shown by blinking the current time.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused)
                startTitleBlink();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: the service holds this same playlist, so its instance is adopted
                // and shared with the list; it holds nothing, so the activity's playlist is handed
                // over; or it holds a different playlist, which is left alone so its playback goes
                // on.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the service's instance so the rows show the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track from the launching intent takes priority over pendingPlayFirst, and both
                // are cleared so the request runs once; unlike refreshPlaylistAdapter, this path
                // plays without checking what the service is doing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayFirst = false;
                }
                else if (pendingPlayFirst) {
                    playTrack(0);
                    pendingPlayFirst = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio461444_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The cache service task reference is dropped together with the binding.
            cacheServiceTask = null;
        }
    };

    // Used to get and set shuffle mode and repeat mode values.
    private SharedPreferences getPrefs()
    {
        // A named preferences file, separate from the per-activity file written by
        // saveScrollPosition; in this class it holds the shuffle and repeat mode names.
        return getSharedPreferences("com.TorteTro.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preference key that holds the name of the shuffle mode, not the repeat mode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Returns SEQUENTIAL when nothing is saved and null only when no preferences object is
     * available; a stored value must be a ShuffleMode constant name, as setShuffleMode writes, or
     * valueOf throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Returns OFF when nothing is saved and null only without a preferences object; a stored value
     * must be a RepeatMode constant name, as setRepeatMode writes, or valueOf throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                Playlist.RepeatMode.OFF.name())) : null;
    }

    // Save current scroll position of list.
    // Save currently playing track index.
    private void saveScrollPosition()
    {
        // Nothing is written when the layout manager doesn't exist yet, so an early onPause leaves
        // the previous values in place.
        int firstVisibleIndex = 0;

        if (playlistLayoutManager != null) {
            // Position of first complete item displayed.
            firstVisibleIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition gives NO_POSITION (-1) when no row is
            // completely visible, such as for an empty list; 0 is stored instead so
            // scrollToPosition gets a valid index later.
            if (firstVisibleIndex == RecyclerView.NO_POSITION)
                firstVisibleIndex = 0;

            // getPreferences is private to this activity class, unlike the shared file returned by
            // getPrefs.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null) {
                        // The player state and current track are stored here, but
                        // restoreScrollPosition reads back only listIndex.
                        editor.putString("playerState", playlist.playerState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition()
    {
        // Scrolls to the saved first-visible index, or to 0 when nothing was saved; called after
        // every adapter refresh so a reloaded list returns to where the user was.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Called when PLAYLIST_NOT_LOADED action broadcast.
    private void expandPlaylist()
    {
        // Also run by the Refresh menu item and by onRestart. The manager gets a playlist built
        // from the expander's id, modes and owner class, plus the resource arrays to expand it
        // from; the result arrives later as a PLAYLIST_EXPANDED or ERROR broadcast.
        Context appCtx = getApplicationContext();
        Intent intent = new Intent("com.TorteTro.Audio461444.PlaylistManager.action.EXPAND", null, appCtx, Audio461444_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The same id string is given in onCreate and used as the asset folder fallback when track
        // info is read from an asset.
        String assetFolder = "Audio461444/playlist_33";

        expander.id = assetFolder;
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The playlist is placed with setCurrentPlaylist before startService, because the intent
        // itself carries only resource ids and options.
        Audio461444_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461444_track_files);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461444_track_titles);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461444_track_descriptions);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461444_track_types);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461444_playlist.json");
        // Asks the manager to save the expanded playlist under the same file name that
        // loadPlaylistIfStale and savePlaylist use.
        intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the refresh spinner now, or marks it to start once the options menu exists; a
        // PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it again.
        showRefreshAction();
    }

    private void savePlaylist()
    {
        // Called from onStop and after each PLAYLIST_LOADED broadcast; the intent carries only the
        // file name, and the playlist itself is set with setCurrentPlaylist just before the
        // service starts.
        Intent intent = new Intent("com.TorteTro.Audio461444.PlaylistManager.action.SAVE", null, this,
                Audio461444_PlaylistManager.class);

        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461444_playlist.json");

        Audio461444_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The first call creates the adapter; later calls swap the playlist into the existing adapter
     * so the RecyclerView keeps it.
     */
    private void refreshPlaylistAdapter()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio461444));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore scroll position after reload.
        restoreScrollPosition();

        // Auto-play needs both a playlist and a bound service; with either missing the request
        // stays pending, and onServiceConnected can act on it once a playlist is there.
        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // A pending track starts only when the service is stopped, or paused on a different
            // playlist. If the service is playing, or paused on this playlist, the request is
            // dropped without playing. Example: the service is paused on this playlist at track 3
            // and autoPlayTrack is 5, so playback stays at track 3 and autoPlayTrack becomes -1.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThisPlaylist))
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;
        }
        else if (pendingPlayFirst) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThisPlaylist))
                playTrack(0);
        }
        else
            return;

        // Reached only after one of the two requests was handled, so the first-track request is
        // cleared whether or not it played.
        pendingPlayFirst = false;
    }

    /**
     * Marks the track current, hands this playlist to the service and sends a play intent carrying
     * the track index. The item comes from the adapter, so nothing is sent when the adapter is
     * missing or the index has no item, though the current index has already changed by then.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing titleView makes setTrackTitle look the view up again on its next call.
            titleView = null;

            // Without a live binding, the service is bound with the same intent and the controls
            // are refreshed from onServiceConnected; with one, they are refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Lowercases the prefix and adds a suffix, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onTrackClick(int trackIndex)
    {
        // Negative indexes are ignored before anything is played or logged.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();

        Analytics.logEvent("Audio", "Play", "Audio461444");
    }

    /**
     * The saved preference comes first; the playlist, then the service, then OFF are consulted
     * only when no preferences object is available, since loadSavedRepeatMode otherwise returns at
     * least OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode: saved preference, then playlist, then service, then
     * SEQUENTIAL, with the fallbacks reached only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /*
     * Asks the playlist manager to load the saved playlist, giving the maximum age it may have.
     */
    private void loadPlaylistIfStale(long maxAgeMillis)
    {
        // Called from onCreate and onRestart; the answer comes back as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which starts expandPlaylist instead.
        Intent intent = new Intent("com.TorteTro.Audio461444.PlaylistManager.action.LOAD", null, this, Audio461444_PlaylistManager.class);

        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461444_playlist.json");
        intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up once and cached; when the layout has no such view the text is
        // silently skipped. setTotalTimeText below works the same way.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /*
     * Builds the context menu shown for a track of the playlist.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // Only valid indexes get menu items. Every item carries the track index as its id and its
        // action as its group, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                int infoId = R.string.audio_context_menu_track_info;

                menu.add(TRACK_INFO_MENU_ITEM_GROUP, trackIndex, GROUP_FIRST_ITEM, infoId);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs a phone radio, matching the check made later in
            // setTrackAsRingtone.
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    int ringtoneId = R.string.audio_context_menu_ringtone;

                    menu.add(RINGTONE_MENU_ITEM_GROUP, trackIndex, GROUP_FIRST_ITEM, ringtoneId);
                }
            }

            if (notificationEnabled)
                menu.add(NOTIFICATION_MENU_ITEM_GROUP, trackIndex, GROUP_FIRST_ITEM, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(ALARM_MENU_ITEM_GROUP, trackIndex, GROUP_FIRST_ITEM, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(SHARE_MENU_ITEM_GROUP, trackIndex, GROUP_FIRST_ITEM, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the track index stored in onCreateTrackContextMenu; an id of -1 goes
        // to the base class without being handled here.
        int itemIndex = item.getItemId();

        if (itemIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId) {
        // Ringtone, notification and alarm share one flow: without the write-settings permission
        // the user is first sent to the system screen, and onActivityResult continues with
        // requestRingtonePermission; with it, the storage permission is checked next.
        case RINGTONE_MENU_ITEM_GROUP:
            if (ringtoneEnabled) {
                if (canWriteSystemSettings())
                    requestRingtonePermission(WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE, itemIndex);
                else
                    requestWriteSettingsPermission(WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE, itemIndex);
            }
            break;

        case NOTIFICATION_MENU_ITEM_GROUP:
            if (notificationEnabled) {
                if (canWriteSystemSettings())
                    requestRingtonePermission(WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION, itemIndex);
                else
                    requestWriteSettingsPermission(WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION, itemIndex);
            }
            break;

        case ALARM_MENU_ITEM_GROUP:
            if (alarmEnabled) {
                if (canWriteSystemSettings())
                    requestRingtonePermission(WRITE_STORAGE_PERMISSION_REQUEST_ALARM, itemIndex);
                else
                    requestWriteSettingsPermission(WRITE_STORAGE_PERMISSION_REQUEST_ALARM, itemIndex);
            }
            break;

        case SHARE_MENU_ITEM_GROUP:
            if (shareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        String startText = buildNowPlayingText(audioItem);

                        // Falls back to the app name when the built text is empty.
                        String text = startText.length() != 0 ? startText :
                                getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                        intent = new Intent(android.content.Intent.ACTION_SEND);

                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                    startActivity(intent);
            }
            break;

        // Both groups play the chosen track the same way and log a play event.
        case PLAY_MENU_ITEM_GROUP:
        case START_MENU_ITEM_GROUP:
            playTrack(itemIndex);

            getEventName();
            getActivityTitleForAnalytics();

            Analytics.logEvent("Audio", "Play", "Audio461444");

            break;

        case PAUSE_MENU_ITEM_GROUP:
            if (audioService != null && playlist != null) {
                // Pause, stop and reset act on the player only when the service plays this
                // playlist and the chosen track is its current one.
                boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

                if (playingThisTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            break;

        case STOP_MENU_ITEM_GROUP:
            if (audioService != null && playlist != null) {
                boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

                if (playingThisTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            break;

        // For the playing track this seeks to 0 and sets the cached size recorded for its uri to
        // 0; for any other track only the cache size is reset, and only with a bound cache
        // service. The list is redrawn only when one of these changed something.
        case RESET_MENU_ITEM_GROUP:
            if (audioService != null && playlist != null) {
                boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                boolean updateAdapter = false;

                if (playingThisTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                        audioCacheService.setSize(playlist.getUri(itemIndex), 0);

                    updateAdapter = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setSize(playlist.getUri(itemIndex), 0);
                    updateAdapter = true;
                }

                if (updateAdapter) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // showDialog shows the progress dialog, and its onPrepareDialog pass starts the retrieval
        // for trackInfoItem.
        case TRACK_INFO_MENU_ITEM_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);

                if (audioItem != null) {
                    // Will request track info, then display it.
                    trackInfoItem = audioItem;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            }
            break;

        // With the cache service bound the entry is deleted directly; otherwise AudioCacheService
        // is started with a DELETE action and the track's uri.
        case DELETE_MENU_ITEM_GROUP:
            if (playlist != null) {
                Intent intent = null;
                AudioItem audioItem = playlist.getItem(itemIndex);

                if (audioItem != null) {
                    if (audioCacheService == null) {
                        // Unbound service call.
                        Context appCtx = getApplicationContext();
                        String fromUri = audioItem.uri;

                        intent = new Intent("com.TorteTro.AudioCache.action.DELETE", null, appCtx, AudioCacheService.class);
                        intent.putExtra("com.TorteTro.extra.FROM_URI", fromUri);
                    }
                    else {
                        audioCacheService.deleteFromCache(audioItem.uri);
                    }
                }

                if (intent != null)
                    startService(intent);
            }
            break;

        // Only remote tracks that are not live streams can be downloaded; other items are ignored
        // without a message.
        case DOWNLOAD_MENU_ITEM_GROUP:
            if (playlist != null) {
                Intent intent = null;
                AudioItem audioItem = playlist.getItem(itemIndex);

                if (audioItem != null && audioItem.isRemote() &&
                        !audioItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        // Unbound service call.
                        Context appCtx = getApplicationContext();
                        String fromUri = audioItem.uri;

                        intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, appCtx, AudioCacheService.class);
                        intent.putExtra("com.TorteTro.extra.FROM_URI", fromUri);
                        intent.putExtra("com.TorteTro.extra.AUTOPLAY", false);

                    }
                    else {
                        audioCacheService.queueDownload(audioItem.uri);
                    }
                }

                if (intent != null)
                    startService(intent);
            }
            break;

        // Builds the play intent that runs once the download finishes, so playback starts only
        // after the file is in the cache.
        case DOWNLOAD_AND_PLAY_MENU_ITEM_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);

                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    // A fresh request code per PendingIntent keeps Android from matching it to an
                    // earlier PendingIntent with an equal intent, since extras are not part of
                    // that comparison.
                    int requestCode = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String trackTitle = audioItem.title;
                    Intent intent = new Intent("com.TorteTro.audio.action.PLAY", null, this, AudioService.class);

                    // Put info about selected track in service.
                    intent.putExtra("com.TorteTro.extra.TRACK_INDEX", itemIndex);
                    intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

                    if (playlist != null)
                        intent.putExtra("com.TorteTro.extra.PLAYLIST_ID", playlist.id);

                    intent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX", Audio461444_PlaylistManager.getActionPrefix());

                    if (trackTitle != null && !trackTitle.isEmpty())
                        intent.putExtra("com.TorteTro.extra.TITLE", trackTitle);

                    // Let service know how to reload the playlist from the last saved file.
                    Intent loadIntent = Audio461444_PlaylistManager.createLoadIntent(this, "Audio461444_playlist.json");

                    intent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    // Started by the cache service once the track has been downloaded.
                    PendingIntent onDownloadedIntent = PendingIntent.getService(this, requestCode, intent, 0);

                    // A null PendingIntent shows an error toast instead of starting the download.
                    if (onDownloadedIntent != null) {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false, true, onDownloadedIntent);
                        else {
                            // Unbound service call.
                            Context appCtx = getApplicationContext();

                            intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, appCtx, AudioCacheService.class);
                            intent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                            // The unbound path passes the same play PendingIntent as an extra
                            // along with the AUTOPLAY flag.
                            intent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                            intent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", onDownloadedIntent);

                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();

                        Analytics.logEvent("Audio", "Play", "Audio461444");

                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case CANCEL_DOWNLOAD_MENU_ITEM_GROUP:
            // The download is cancelled only through a bound cache service; there is no
            // started-service path.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemIndex);

                if (audioItem != null)
                    audioCacheService.cancelDownload(audioItem.uri);
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // True is returned for every group handled above, even when its own checks skipped the
        // action.
        return true;
    }

    /**
     * Builds the title with its details in parentheses, adds the uri for remote tracks and wraps
     * the result in the listening_to string; a null item or one with neither title nor uri wraps
     * an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Examples: artist "Band", no album, year "1999" give "Song (Band, 1999)"; only
                // album "LP" and year "1999" give "Song (LP, 1999)"; only year "1999" gives "Song
                // (1999)"; no details leave "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum)
                            details = details + ", " + album;

                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    }
                    else {
                        details = details + album;

                        if (hasYear)
                            details = details + ", " + year;
                    }

                    title = details + ")";
                }

                // A remote track appends its uri after a space, for example "Song (Band, 1999) U"
                // for uri U; a local track keeps only the title.
                if (audioItem.isRemote())
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                else
                    text = title;
            }
            else {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and saves the mode name,
     * so getRepeatMode returns it from then on; the toast shows only for a non-empty text, and the
     * menu path passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String propName = REPEAT_MODE;
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(propName, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Turning shuffle on reshuffles the activity's playlist, and also the service's playlist
     * unless it already has the same order as the activity's; turning it off only sets the mode,
     * with no reordering call.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String propName = PLAYLIST_MODE;
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(propName, shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips visibility; titleBlinkVisible starts false, so the first tick hides
            // the time and the next one shows it again.
            if (currentTimeView != null) {
                if (titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private boolean titleBlinkVisible = false;

    private void startTitleBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopTitleBlink()
    {
        // The time is made visible after stopping, so a stop during the hidden phase doesn't leave
        // it blank; without a time view the timer isn't stopped.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void resetSeekBar()
    {
        // Used when the service stops; onStop may have cleared the seek bar reference, so it is
        // looked up again before zeroing position and time.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Records the request so later answers know which track and sound type it was for. With
     * storage permission granted, the sound is set at once; otherwise the system prompt is shown,
     * preceded by an explanation dialog when Android says one is due, and
     * onRequestPermissionsResult finishes the job. Codes 1, 2 and 3 map to ringtone, notification
     * and alarm.
     */
    private void requestRingtonePermission(int requestCode, int itemIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;

        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldShow) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                            // Uses the stored field rather than the parameter, since the dialog is
                            // answered later.
                            ActivityCompat.requestPermissions(Audio461444.this, new String[] { perm },
                                    pendingPermissionRequest);
                            break;

                        // Cancel, or any button other than OK, drops the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                ActivityCompat.requestPermissions(this, new String[]{perm}, requestCode);
            }

        }
        else {
            switch (requestCode) {
            case WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE:
                setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case WRITE_STORAGE_PERMISSION_REQUEST_ALARM:
                setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // Nothing to do
                break;
            }

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks SetRingtoneService to set a track of the playlist as ringtone, notification
     * sound or alarm sound.
     */
    private void setTrackAsRingtone(int itemIndex, int ringtoneType)
    {
        // Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and a
        // phone radio when a ringtone is requested; each failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            String ringtoneTypeStr = getRingtoneTypeLabel(ringtoneType);

            String errorMsg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeStr);

            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(itemIndex))
            item = playlist.getItem(itemIndex);

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String ringtoneTypeStr = getRingtoneTypeLabel(ringtoneType);
            String errorMsg = getString(R.string.unable_to_set_live_stream, ringtoneTypeStr);
            int duration = Toast.LENGTH_LONG;

            Toast.makeText(this, errorMsg, duration).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            String errorMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
            int duration = Toast.LENGTH_LONG;

            Toast.makeText(this, errorMsg, duration).show();
            return;
        }

        // The service gets the item, the playlist folder and the sound type; its result arrives as
        // a RINGTONE_SET or ERROR local broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);

        // The result comes back through the local broadcast manager and setRingtoneReceiver.
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
        // phone radio.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager == null)
            return true;

        int phoneType = manager.getPhoneType();

        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeLabel(int ringtoneType)
    {
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        int labelId;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            labelId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            labelId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            labelId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    private void showToast(String message)
    {
        // One Toast is created and then reused, so a new message replaces the text of the one
        // showing.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Last text given to setTrackTitle; compared with the no_track string to tell whether a real
     * title is shown, and saved with the instance state.
     */
    private String statusText;

    private void setTrackTitle(String text)
    {
        // The text is stored before the view lookup, so it is kept and saved even when the layout
        // has no title view.
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    // UI components

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private Toast toast = null;

    // Icon colors of the player controls.
    private int primaryIconColor = -536870913;
    private int accentIconColor = -536870913;
    /**
     * Set from the primary swatch color in onToolbarSwatchReady.
     */
    private int toolbarBackgroundColor;

    private void applyThemeColors(int toolbarTitleColor)
    {
        // A toolbarTitleColor of -1 means no color was given, so the primary color is taken from
        // the toolbar theme; if that theme doesn't resolve, the primary color keeps its previous
        // value.
        if (toolbarTitleColor == -1) {
            int colorAttr = R.attr.toolbar_theme;
            int themeId = ThemeUtils.resolveResourceId(this, colorAttr);

            if (themeId != 0) {
                int foreColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));

                toolbarTitleColor = foreColor;
                primaryIconColor = toolbarTitleColor;
            }
        }
        else {
            primaryIconColor = toolbarTitleColor;
        }

        // The accent starts equal to the primary color and is replaced by the theme's secondary
        // color when the toolbar theme resolves.
        accentIconColor = primaryIconColor;

        int colorAttr = R.attr.toolbar_theme;
        int themeId = ThemeUtils.resolveResourceId(this, colorAttr);

        if (themeId != 0) {
            int fgColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryIconColor);

            accentIconColor = fgColor;
        }

        // Transport buttons, the title and both times take the primary color; the shuffle and
        // repeat indicators start with the accent, which updateShuffleIcon and updateRepeatIcon
        // may change later.
        ImageView playImageView = (ImageView) findViewById(R.id.play);

        if (playImageView != null)
            playImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

        if (pauseImageView != null)
            pauseImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setTextColor(primaryIconColor);

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setTextColor(primaryIconColor);

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);

        if (prevImageView != null)
            prevImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImageView = (ImageView) findViewById(R.id.next);

        if (nextImageView != null)
            nextImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null)
            shuffleView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null)
            repeatView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setTextColor(primaryIconColor);
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package;
     * onActivityResult checks the permission again and continues with the stored request. Cancel,
     * back or a refused permission clears the pending request.
     */
    private void requestWriteSettingsPermission(int fileType, int itemIndex)
    {
        pendingPermissionRequest = fileType;
        pendingItemIndex = itemIndex;

        // What to do if permission denied.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        Uri uri = Uri.parse("package:com.TorteTro");

                        i.setData(uri);

                        startActivityForResult(i, REQUEST_WRITE_SYSTEM_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Read from the podcast preferences in onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument; back or a
        // touch outside goes to cancelListener.
        android.support.v7.app.AlertDialog confirmationDialog;

        confirmationDialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();

        confirmationDialog.show();
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is bound and plays a playlist that isSamePlaylist matches
        // with this one; controls and broadcasts ignore the service otherwise.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSystemSettings()
    {
        // Settings.System.canWrite exists from API 23; on older platforms no runtime grant is
        // needed, so true is returned.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Two managed dialogs: 3 is the progress dialog shown while info is fetched, 2 the dialog that
     * shows the result.
     */
    private static final int TRACK_INFO_DIALOG_ID = 3;
    private static final int TRACK_INFO_DISPLAY_DIALOG_ID = 2;

    /**
     * Values shown by the result dialog; kept in fields and in the saved state so the dialog can
     * be rebuilt after recreation.
     */
    int trackInfoScrollY;
    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables run
     * there; retrieval callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    // Track to start playing, passed in the intent given to onCreate.
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461444_activity_title);

        // Inflates the player controls into the stub, hiding the stub if inflation returns null;
        // NO_ID keeps the inflated root's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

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

        // The RecyclerView must exist in the layout, since it is used here and in later methods
        // without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // -1 means the app name id hasn't been looked up yet.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        boolean trackInfoPending;

        // trackInfoPending is true when the result dialog was showing or a retrieval was under
        // way; it decides below whether the saved playlist may be up to 24 hours old.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadStatusHtml = savedInstanceState.getString(LAST_BAD_STATUS_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // A saved trackInfoItem means a retrieval was under way, which also counts as pending.
            if (trackInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(TITLE_TEXT);

            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean(REFRESH_IN_PROGRESS);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack in the launching intent names a track to play once playlist and
            // service are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlayFirst = false;

        // With the manager idle, an expandable playlist is loaded from its saved file, and a fixed
        // one is built from the resource arrays right away. With it busy, its broadcast will
        // deliver the playlist, and the spinner shows while it is expanding.
        if (!Audio461444_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461444_track_types,
                    R.array.Audio461444_track_files);

            if (playlistExpandable) {
                needsRefresh = true;

                // 86400000 ms is 24 hours; while the info dialog is showing or pending, 0 is
                // passed instead.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio461444/playlist_33";

                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio461444_track_files,
                        R.array.Audio461444_track_titles,
                        R.array.Audio461444_track_descriptions,
                        R.array.Audio461444_track_types);

                tracksExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();

                playlist = tracksExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // After recreation these flags come from the saved state, so only a fresh start
            // computes them; needsRefresh follows playlistExpandable, so only expandable playlists
            // get a Refresh item.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio461444_track_types,
                        R.array.Audio461444_track_files);
            }

            if (Audio461444_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 makes applyThemeColors take colors from the toolbar theme; onToolbarSwatchReady may
        // apply them again later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialogs are managed through showDialog and removeDialog; removing one forces a fresh
        // onCreateDialog and onPrepareDialog on the next showDialog.
        Dialog dialog;

        switch (id) {
        case TRACK_INFO_DISPLAY_DIALOG_ID:
            // Kept in trackInfoView for onPrepareDialog to fill and for onSaveInstanceState to
            // read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            // Closing the result dialog either way clears showingTrackInfo, so it
                            // isn't restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;

        case TRACK_INFO_DIALOG_ID:
            ProgressDialog progressDialog = new ProgressDialog(this);

            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // Cancelling stops the retrieval and drops the request, so no result dialog
                    // follows; with no task running, nothing is cleared.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;

                        removeDialog(TRACK_INFO_DIALOG_ID);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills the view only while info is meant to be shown. Each optional section shows its
        // heading, divider and text only for non-empty text and is hidden otherwise.
        if (id == TRACK_INFO_DISPLAY_DIALOG_ID) {
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleText != null)
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);

                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);

                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);

                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);

                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);

                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);

                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);

                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);

                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);

                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);

                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);

                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);

                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);

                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);

                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);

                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);

                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);

                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    // Restore the scroll position once the dialog has been laid out.
                    if (scrollView != null) {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Uses the scroll position saved in onSaveInstanceState, or 0 for
                                // freshly fetched info.
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);

                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);

                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
        else if (id == TRACK_INFO_DIALOG_ID) {
            final AudioItem audioItem = trackInfoItem;

            // Without an item the progress dialog is removed on a later pass of the message loop
            // rather than during its own preparation.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(TRACK_INFO_DIALOG_ID);
                        }
                    });
                }

                return;
            }

            // Live streams fetch their status unless this uri failed last time, in which case
            // empty info is shown at once. Example: a fetch for uri U returns nothing,
            // lastBadStatusHtml becomes U, and the next request for U skips the fetch.
            if (audioItem.type.isLiveStream()) {
                if (isDifferentFromLast(audioItem.uri)) {
                    trackInfoItem = audioItem;

                    TrackLoader task = new TrackLoader(new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo2 info)
                        {
                            if (info == null || info == TrackInfo2.empty())
                                lastBadStatusHtml = audioItem.uri;

                            // showTrackInfo makes its dialog changes through the handler.
                            showTrackInfo(audioItem, info);
                        }
                    });

                    trackInfoTask = task;
                    task.execute(new String[] { audioItem.uri });
                    return;
                }

                showTrackInfo(audioItem, TrackInfo2.empty());
                return;
            }

            trackInfoItem = audioItem;

            // Result path for tracks that are not live streams: the fetched title, or the item's
            // title when that is empty, plus artist, album, year and the item's own description,
            // with no stream status.
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
            {
                @Override
                public void onTrackInfo(final TrackInfo2 info)
                {
                    final String title = info.getSongTitle(), artist = info.artist, album = info.album, year = info.year;
                    // Clearing task and item marks the retrieval finished, so it is no longer
                    // saved as pending in onSaveInstanceState.
                    trackInfoTask = null;
                    trackInfoItem = null;

                    if (handler == null)
                        return;

                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The progress dialog is removed before the result dialog is shown.
                            removeDialog(TRACK_INFO_DIALOG_ID);

                            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;

                            showDialog(TRACK_INFO_DISPLAY_DIALOG_ID);
                        }
                    });
                }
            };

            // Asset tracks are read from the APK through an AssetFileDescriptor for folder/uri, or
            // uri alone when the folder is empty. Example: folder F and uri t.mp3 give F/t.mp3.
            if (audioItem.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);

                trackInfoTask = task;

                try {
                    String fileName = audioItem.uri;
                    String folder = (playlist != null) ? playlist.folder : "Audio461444/playlist_33";
                    String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                    task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                }
                catch (IOException e) {
                    e.printStackTrace();

                    trackInfoTask = null;
                    trackInfoItem = null;

                    if (handler != null) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(TRACK_INFO_DIALOG_ID);

                                fillTrackInfo(audioItem, null);

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;

                                showDialog(TRACK_INFO_DISPLAY_DIALOG_ID);
                            }
                        });
                    }
                }

                return;
            }

            // Every other track that is neither a live stream nor an asset gets its info through
            // StreamInfoTask.
            StreamInfoTask task = new StreamInfoTask(listener);

            trackInfoTask = task;
            task.execute(new String[] { audioItem.uri });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share action is pinned to the toolbar with its icon;
        // otherwise it is removed.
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
        else
            menu.removeItem(R.id.share);

        // refreshMenuItem is kept only when a refresh is possible, and a spin requested before the
        // menu existed starts now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the current modes each time the menu opens, so
        // they follow changes made through the toolbar buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                // repeat_mode_off is the default, so OFF and any unlisted mode check it.
                int checkedId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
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

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Colors the background of the player controls and the controls themselves when
     * the toolbar colors are ready.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        // -1 means no primary color was found; then only the icon colors change, taken from
        // accentColor, or from the theme when that is -1 as well.
        if (primaryColor != -1) {
            toolbarBackgroundColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Back from the write-settings screen: continue the pending sound request if the
        // permission is now granted, otherwise drop it.
        if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
                    requestRingtonePermission(pendingPermissionRequest, pendingItemIndex);
            }
            else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }

        // Every result is also passed to the base class, including this one.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty grantResults array counts as refused, as does any result other than
        // PERMISSION_GRANTED.
        switch (requestCode) {
        case WRITE_STORAGE_PERMISSION_REQUEST_RINGTONE:
            // Save ringtone if permission granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);

            break;

        case WRITE_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);

            break;

        case WRITE_STORAGE_PERMISSION_REQUEST_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared for every request code, including those passed to the
        // base class.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // Binds with a START action and lets onServiceConnected finish the setup.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered here and unregistered in onStop, so broadcasts are handled
        // only while the activity is started.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");

            filter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            filter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            filter.addAction("com.TorteTro.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TorteTro.Audio461444.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.TorteTro.Audio461444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TorteTro.Audio461444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TorteTro.Audio461444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TorteTro.Audio461444.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Without a bound service this shows the idle controls until onServiceConnected refreshes
        // them again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are rechecked: an EXPANDED status starts a new expansion,
        // SAVED reloads the file when it is more than 24 hours old, and other statuses leave the
        // playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio461444_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save scroll and playlist position.
        saveScrollPosition();

        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        configurationChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; the next onPause clears it.
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A non-null trackInfoItem means a retrieval was under way; onCreate treats it as pending.
        if (trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);

        outState.putString(LAST_BAD_STATUS_HTML, lastBadStatusHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The dialog's scroll position is saved only while it is showing; otherwise no position is
        // stored and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(REFRESH_IN_PROGRESS, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(TITLE_TEXT, statusText);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio461444_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when bound, and clears serviceBindRequested too so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Dropping these references makes later calls look the views up again and ends
        // progressUpdater, which returns when seekBar is null.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running retrieval and drops the service reference before the base class
        // tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Process options menu selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean handled = true;

        switch (id) {
        // Saves the scroll position first, so refreshPlaylistAdapter can restore it when the
        // expanded playlist arrives.
        case R.id.refresh:
            saveScrollPosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            Analytics.logEvent("Audio", "Refresh", "Audio461444");
            break;

        case R.id.share:
            String playingText = "";

            // Shares the service's now-playing text unless it is empty or equals no_track,
            // followed by the uri of a remote current item; example: text "Song" and uri U give
            // the listening_to text for "Song", a space and U. Without a loaded track the
            // playlist's current item is described instead, and with neither the app name is used.
            if (audioService != null && audioService.hasTrack()) {
                String statusText = audioService.getNowPlayingText();

                if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track)))
                    playingText = getString(R.string.listening_to, statusText);

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote()) {
                    if (playingText.length() > 0)
                        playingText += " ";

                    playingText = playingText + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();

                playingText = buildNowPlayingText(currentItem);
            }

            String shareText = (playingText.length() != 0) ? playingText :
                    getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

            Intent sendIntent = new Intent(Intent.ACTION_SEND);

            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(sendIntent);
            break;

        case R.id.goto_current_track:
            // This action always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // handled stays false so the base class also receives the shuffle item after the mode
            // is set.
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            // Without a playlist the repeat items are not handled here and go to the base class;
            // the same holds for the two items below.
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;

            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;

            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;

            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }
            break;

        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // Sends the playlist's current index, or 0 without a playlist; unlike playTrack it doesn't
        // consult the adapter or bind the service, and does nothing without a service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = 0;

                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();

                intent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Audio", "Play", "Audio461444");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and Next go to the service only when it plays this playlist; otherwise they
            // just move the local current index and redraw the list, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            }
            else {
                if (playlist != null) {
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;

                    playlist.next(reason);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if( id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String text;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (repeatMode) {
            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                text = getString(R.string.repeating_all_songs);

                setRepeatMode(repeatMode, text);
                break;

            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                text = getString(R.string.repeat_is_off);

                setRepeatMode(repeatMode, text);
                break;

            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                text = getString(R.string.repeating_current_song);

                setRepeatMode(repeatMode, text);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Before onCreateOptionsMenu has stored refreshMenuItem, only refreshSpinning is set, and
     * onCreateOptionsMenu calls this again to expand the item's action view.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem == null)
            refreshSpinning = true;
        else {
            MenuItem item = refreshMenuItem;

            android.support.v4.view.MenuItemCompat.expandActionView(item);

            refreshSpinning = false;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItem item = refreshMenuItem;

            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }

        refreshSpinning = false;
    }

    /*
     * Gets the seek bar from the layout and brings the player controls up to date with the service.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call, since onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        // While the service is missing or plays another playlist, the controls show an idle state:
        // disabled seek bar, 0:00 times, the no_track title, no blinking and redrawn rows.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");

            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTitleBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            int maxPos = audioService.getDuration();
            seekBar.setMax(maxPos);

            // The service's title replaces the shown one only when no view is cached, nothing was
            // set yet, or the no_track text is showing.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());

            int progress = audioService.getCurrentPosition();
            String currentStr;

            // A position of -1 from the service is shown as 0 and 0:00; a duration of -1 is
            // likewise shown as 0:00 below.
            if (progress != -1) {
                seekBar.setProgress(progress);

                currentStr = TimeFormatter.format(progress);
            }
            else {
                progress = 0;

                seekBar.setProgress(progress);

                currentStr = "0:00";
            }

            setCurrentTimeText(currentStr);

            progress = audioService.getDuration();
            String totalStr;

            if (progress != -1)
                totalStr = TimeFormatter.format(progress);
            else
                totalStr = "0:00";

            setTotalTimeText(totalStr);

            // While playing, progressUpdater takes over and reschedules itself once a second.
            if (audioService.isPlaying()) {
                int millis = 1000;

                seekBar.postDelayed(progressUpdater, millis);
            }
        }
        else
            seekBar.setProgress(0);

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags seek, and only while the service plays this playlist; the time
                // label follows the drag either way.
                if (fromUser && (audioService != null)) {
                    if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);

                    String progressText = TimeFormatter.format(progress);

                    setCurrentTimeText(progressText);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        };

        seekBar.setOnSeekBarChangeListener(listener);

        updatePlayPauseButtons(audioService.isPlaying());
    }

    // True if the status of this stream address has not already failed.
    private boolean isDifferentFromLast(String statusHtml)
    {
        // A null uri counts as not different, so no fetch starts for it.
        return statusHtml != null && !statusHtml.equals(lastBadStatusHtml);
    }

    private boolean cachedFileExists(String fileName)
    {
        // Needs a bound cache service and a non-empty file name; the full path comes from the
        // cache service.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 liveTrackInfo)
    {
        String shoutcastInfoStr;

        // With live info, the title becomes the track title, a blank line and the current song
        // when there is one; example: "Radio" and "Tune" give "Radio", an empty line, then "Tune".
        // The status block lists online (non-zero status) or offline, listeners, peak, maximum and
        // bitrate, one per line.
        if (liveTrackInfo != null && liveTrackInfo != TrackInfo2.empty()) {
            String cs = System.getProperty("line.separator");

            trackInfoTitle = liveTrackInfo.getSongTitle().length() > 0 ?
                    audioItem.title + cs + cs + liveTrackInfo.getSongTitle() :
                    audioItem.title;

            // Display stream status, number of listeners, etc.
            int statusStringId = liveTrackInfo.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline;

            shoutcastInfoStr = new StringBuilder()
                    .append(getString(statusStringId)).append(cs)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(liveTrackInfo.currentListeners), Integer.valueOf(liveTrackInfo.uniqueListeners))).append(cs)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(liveTrackInfo.peakListeners))).append(cs)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(liveTrackInfo.maxListeners))).append(cs)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(liveTrackInfo.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastInfoStr = "";
        }

        trackInfoShoutcast = shoutcastInfoStr;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Marks the retrieval finished right away and posts the dialog change to the handler, so the
     * dialog work happens on the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 liveTrackInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null)
            return;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Must call removeDialog before showDialog so that onPrepareDialog
                // will get called.
                removeDialog(TRACK_INFO_DIALOG_ID);

                fillTrackInfo(audioItem, liveTrackInfo);

                trackInfoScrollY = 0;

                showingTrackInfo = true;

                showDialog(TRACK_INFO_DISPLAY_DIALOG_ID);
                isDifferentFromLast(audioItem.uri);
            }
        };

        handler.post(runnable);
    }

    // Keeps the seek bar and current time up to date while a track is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends the loop when the service or seek bar is gone, or once playback stops; each run
            // otherwise schedules the next one a second later.
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int progress = audioService.getCurrentPosition();
            String progressText;

            if (progress != -1) {
                seekBar.setProgress(progress);

                progressText = TimeFormatter.format(progress);
            }
            else {
                seekBar.setProgress(progress);

                progressText = "0:00";
            }

            setCurrentTimeText(progressText);

            if (audioService.isPlaying()) {
                int millis = 1000;

                seekBar.postDelayed(progressUpdater, millis);
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of the two buttons is visible: Pause only while this playlist is playing,
        // Play in every other case.
        boolean playingThis = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (playingThis)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playingThis)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null) {
            int drawableId = R.drawable.ic_repeat_black_24dp;
            int colorId;
            int colorAttr;

            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending
            // in the primary color; OFF uses the plain icon in the accent color.
            switch (repeatMode) {
            case ONE_TRACK:
                drawableId = R.drawable.ic_repeat_one_black_24dp;
                colorId = primaryIconColor;
                break;

            case ALL_TRACKS:
                drawableId = R.drawable.ic_repeat_black_24dp;
                colorAttr = R.attr.colorPrimary;
                colorId = ThemeUtils.resolveColor(this, colorAttr);
                image.setColorFilter(colorId);
                colorId = primaryIconColor;
                break;

            case OFF:
            default:
                drawableId = R.drawable.ic_repeat_black_24dp;
                colorId = accentIconColor;
                break;
            }

            Drawable drawable = getResources().getDrawable(drawableId);

            image.setImageDrawable(drawable);
            image.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (image != null) {
            int drawableId = R.drawable.ic_shuffle_black_24dp;
            int colorId;

            // SHUFFLE only recolors the current image to the primary color; SEQUENTIAL resets the
            // shuffle drawable and uses the accent color.
            switch (shuffleMode) {
            case SHUFFLE:
                // Only the color changes.
                colorId = primaryIconColor;
                image.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                return;

            case SEQUENTIAL:
            default:
                colorId = accentIconColor;
                break;
            }

            Drawable drawable = getResources().getDrawable(drawableId);

            image.setImageDrawable(drawable);
            image.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track if possible.
    private void expand(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.logState();

            // When the service holds a different instance of the same playlist, its track carries
            // over: its index is kept if it still points at the item being played, else the item
            // is found by indexOf and then by uri. Example: service index 4 while the playing item
            // sits at 2 in the new list gives current index 2. A playlist isSamePlaylist rejects
            // returns untouched.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                int index = servicePlaylist.getCurrentIndex();

                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);

                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        index = -1;
                }

                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // The new playlist takes the service's player state before being handed over.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Receives the results of requests made by setTrackAsRingtone; neither outcome changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was set; nothing is shown to the user.
            }
            else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown to the user either.
            }
        }
    }

    /**
     * Applies the playlist manager's results; it is registered in onStart for the five manager
     * broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.TorteTro.Audio461444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the one shown until now.
                boolean shouldNotifyService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio461444_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The loaded playlist takes the saved modes, so reloading doesn't change
                    // shuffle or repeat.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // expand hands the new playlist to the service while keeping its track; the
                    // setPlaylist below then also covers a service whose playlist was null or
                    // matched the old one.
                    expand(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back to its file.
                    savePlaylist();

                    if (shouldNotifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                        startTitleBlink();
                }
            }
            else if ("com.TorteTro.Audio461444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.TorteTro.Audio461444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without saving, since expandPlaylist asked the
                // manager to save after expanding; the spinner is hidden even when no playlist
                // came back.
                boolean shouldNotifyService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio461444_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    expand(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());

                    if (shouldNotifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.TorteTro.Audio461444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.TorteTro.Audio461444.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by stopping the spinner.
                    PlaylistStatus code = PlaylistStatus.valueOf(status);

                    switch (code) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        // Do nothing
                        break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every service broadcast is ignored unless the service plays this activity's
            // playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
                String valueStr = intent.getStringExtra("com.TorteTro.extra.STATE");

                // The STATE extra must be a PlayerState name. Playing refreshes all controls;
                // Paused shows Play and blinks the time; Stopped zeroes the seek bar and blanks a
                // real title; Preparing shows the new title and Pause with the position at 0.
                switch (AudioService.PlayerState.valueOf(valueStr)) {
                case Playing:
                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);

                    stopTitleBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);

                    startTitleBlink();

                    break;

                case Stopped:
                    resetSeekBar();

                    updatePlayPauseButtons(false);

                    stopTitleBlink();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");

                    break;

                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    updatePlayPauseButtons(true);

                    stopTitleBlink();

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                    break;

                default:
                    break;
                }

                // The list is redrawn after each state change so the rows show the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null)
                    return;

                // A missing position extra is read as 0.
                int seekPosition = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);

                seekBar.setProgress(seekPosition);

                String progressText = TimeFormatter.format(seekPosition);

                setCurrentTimeText(progressText);
            }
            else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while the service is stopped, a real title is
                // replaced by an empty string instead of the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");

                // Error messages are shown in the title line.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /*
     * Brings the cache state of every track of the playlist up to date with the cached files
     * and the player state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground and onPostExecute read the activity's
         * playlist, services and list through it.
         */
        Audio461444 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // Runs only with a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheUsable = NetworkState.canUseCache();
                boolean prefetchAllowed = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();

                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null)
                            continue;

                        String key = audioItem.uri;
                        boolean playingCurrent = audioItem.isSameTrack(playingItem);

                        // Reconciles each cached entry with the files: a downloaded flag whose
                        // file is missing, or whose cache can't be used, is cleared; a DOWNLOADED
                        // state without the flag gets the flag if its file exists and drops to
                        // NONE otherwise.
                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);

                            if (cacheItem.downloaded) {
                                if (!(cacheUsable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(key, false);

                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheUsable && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setDownloaded(key, true);
                                else
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With a connection, queued remote tracks that are not live streams
                            // are queued again; a PLAYING or STREAMING mark on a track the service
                            // isn't on becomes STOPPED.
                            if (prefetchAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    // Restart downloading tracks still in the queue.
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playingThisPlaylist || !playingCurrent) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                        }

                        // The track the service is on gets STREAMING, PLAYING or PAUSED from the
                        // service state, whether or not it had a cache entry before.
                        if (playingThisPlaylist && playingCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);

                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the download flags are reconciled; queue and
                    // playback marks are left as they are.
                    int len = activity.playlist.size();

                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null)
                            continue;

                        String key = audioItem.uri;

                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);

                            if (cacheItem.downloaded) {
                                if (cacheUsable && activity.cachedFileExists(cacheItem.fileName))
                                    continue;

                                activity.audioCacheService.setDownloaded(key, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (cacheUsable && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setDownloaded(key, true);
                                else
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }

            // Tells onPostExecute whether anything changed and the list needs a redraw.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            boolean changed = ((Boolean) result).booleanValue();

            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }

    // Features offered in the menus.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * One checker shared by every instance of this class.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title used for analytics events, the same string as the toolbar title set in onCreate.
        return getString(R.string.Audio461444_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * -1 until onCreate looks up the app name resource id; the share paths use it as the fallback
     * text.
     */
    int appNameId = -1;

    private static boolean firstRun = true;


}
