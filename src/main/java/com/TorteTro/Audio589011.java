/*
 * Runs the audio playlist screen: it gets a playlist, binds to a playback service and a cache
 * service, mirrors the player's state in the on-screen controls, and offers per-track actions from
 * a context menu. The playlist comes from one of two places: it is built straight from resource
 * arrays in onCreate, or `Audio589011_PlaylistManager` loads or expands it and announces the
 * result by local broadcast, which PlaylistManagerReceiver adopts and passes to the service
 * through syncServicePlaylist. Binding and receiver registration happen in onStart and are undone
 * in onStop, so the UI only follows the player while the screen is visible. Shuffle and repeat
 * modes are kept in a named preferences file, the list position in the activity's own preferences,
 * and dialog and progress state in the instance bundle. Setting a track as a system sound goes
 * through up to two permission stages, with pendingRequestCode and pendingTrackIndex carrying the
 * request across dialogs and system callbacks.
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
 * Handles its own button clicks, track taps and track context menus: the adapter built in
 * refreshPlaylistView is given this activity as both listeners.
 */
public class Audio589011 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it, with the key "material", whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * Passed as the FILENAME extra on every load, save and expand request, and to
     * createLoadIntent, so all of them work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio589011_playlist.json";

    // Keys for the state we save in Shared Preferences
    private static final String LIST_INDEX = "listIndex";
    /**
     * Written next to LIST_INDEX by saveListPosition, in the activity's own preferences rather
     * than the named file that holds the mode keys below.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Both hold enum constant names and live in the "com.TorteTro.AudioActivity" file returned by
     * the no-argument getPreferences; the load methods parse them with valueOf, which throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Combined by getEventName into "audio_event", that is "Audio" lower-cased plus this suffix.
     */
    private static final String EVENT_SUFFIX = "_event";
    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * One day: 24 × 60 × 60 × 1000 = 86 400 000 ms. It is the maximum age passed to loadPlaylist
     * on a normal start and after a restart that finds a saved playlist.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and the share actions use it to
     * name the app when no track text is available.
     */
    int appNameId = -1;

    /**
     * Controls the toolbar share action: when true, onCreateOptionsMenu always shows it with the
     * share icon; when false, the item is removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Builds the sharing sentence for one item: the title, then artist, album and year in
     * parentheses, leaving out empty parts, then the URI for a remote item, all placed in the
     * listening_to string. Example: title "Intro", no artist, album "Live", year "2001" gives
     * "Intro (Live, 2001)". A null item, or one with no title and no URI, gives an empty name
     * inside that string.
     */
    private String buildNowPlayingText(final AudioItem audioItem)
    {
        String songName = "";
        if (audioItem != null)
        {
            String name = audioItem.title;
            if (name != null && name.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three parts is present,
                // so a title alone stays bare, for example "Intro".
                if (showArtist || showAlbum || showYear)
                {
                    name += " (";
                    if (showArtist)
                    {
                        name += artist;
                        if (showAlbum) name += ", " + album;
                        if (showYear) name += ", " + year;
                    }
                    else if (showAlbum)
                    {
                        name += album;
                        if (showYear) name += ", " + year;
                    }
                    else if (showYear) name += year;
                    name += ")";
                }
                // Remote items also get their address appended after a space, so the shared text
                // points to the stream as well as naming it.
                if (audioItem.isRemote())
                {
                    if (name.length() > 0) name += " ";
                    name += audioItem.uri;
                }
                songName = name;
            }
            else
            {
                // With no title, the URI alone is used, even when artist or album are set, and
                // nothing more is added.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) songName = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, songName);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once the storage write permission is
     * held. The pending code and index are stored first so the rationale dialog and
     * onRequestPermissionsResult can find the track later. There are three paths: permission
     * already granted, so setAsSound runs at once and the pending pair is cleared; a rationale is
     * needed, so a confirm dialog asks first; or the system request is made directly, with
     * requestType as the request code that onRequestPermissionsResult maps back to a sound type.
     */
    private void requestSetSound(final int requestType,
                                 final int trackNumber)
    {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackNumber;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final String rationale = getString(R.string.file_save_permission_request);
                // The same listener serves both buttons. OK asks the system with the stored
                // request code. Cancel, or any other button id, clears the pending pair so no
                // result is acted on.
                final DialogInterface.OnClickListener dl =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id)
                            {
                                switch (id)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio589011.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                // Dismissing the dialog with back or by touching outside clears the pending pair,
                // as the Cancel button does.
                final DialogInterface.OnCancelListener cl =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(rationale, dl, cl);
            }
            else
            {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            // Permission is already available, do the save
            switch (requestType)
            {
                // Each request code maps to one RingtoneManager type. An unknown code saves
                // nothing, but the pending pair below is still cleared.
                case MY_RINGTONE_REQUEST_CODE:
                    setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_NOTIFICATION_REQUEST_CODE:
                    setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_ALARM_REQUEST_CODE:
                    setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Only the synchronous path clears here. The asynchronous paths clear in the dialog
            // listeners or in onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Registered on the local broadcast manager in onStart for SetRingtoneService's RINGTONE_SET
     * and ERROR actions, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
            final String action = intent.getAction();
            // Neither result is reported to the user.
            if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, no older than
     * cutoffMillisecs. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the second one starts expandPlaylist. onCreate passes one
     * day, or 0 when a track-info dialog is being restored; onRestart passes one day.
     */
    private void loadPlaylist(final long cutoffMillisecs)
    {
        final Intent i =
                new Intent("com.TorteTro.Audio589011.PlaylistManager.action.LOAD",
                           null,
                           this,
                           Audio589011_PlaylistManager.class);
        i.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", cutoffMillisecs);
        startService(i);
    }

    /**
     * Text shown by the track-info dialog. showTrackInfo fills these fields, onPrepareDialog reads
     * them, and onSaveInstanceState and onCreate carry them across recreation, so the dialog can
     * be rebuilt without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. The context menu sets it before showing PROGRESS_DIALOG,
     * and onPrepareDialog reads it to start a loader. It is cleared when the result arrives, on
     * cancel, on failure and in onDestroy, and saved under "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * Loader currently fetching track info; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's URI by differsFromLastBad: when they match, onPrepareDialog
     * skips the network load and shows only title and description. It is written to the bundle as
     * "LastBad7Html" and read back in onCreate.
     */
    volatile String lastBadHtml;

    /**
     * Result callback of the info loaders. It clears the task and pending item at once, then posts
     * the work to the handler, which was created with the activity on the main thread, so the
     * dialogs are always changed there. For a live stream it formats server statistics; for
     * anything else it uses the file's tags.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final TrackInfo2 trackInfo)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The progress dialog is removed, not only dismissed, so the next
                            // showDialog(PROGRESS_DIALOG) creates it again and onPrepareDialog
                            // starts a fresh loader.
                            Audio589011.this.removeDialog(PROGRESS_DIALOG);
                            String newInfo = "";
                            final TrackInfo2 tags = (trackInfo != null && !audioItem.type.isLiveStream()) ?
                                    trackInfo : TrackInfo2.empty();
                            // `TrackInfo2.empty()` is compared by identity. That sentinel, like
                            // null, produces a dialog with only the item title and description.
                            // An item that is not a live stream shows its file metadata instead.
                            if (audioItem.type.isLiveStream() && trackInfo != TrackInfo2.empty() &&
                                    trackInfo != null)
                            {
                                // Live stream with real statistics: the title is the station
                                // title, a blank line, then the current song. Example: "Radio X"
                                // and "Tune" give "Radio X", newline, newline, "Tune". Status,
                                // listeners, peak, maximum and bitrate follow, one per line,
                                // joined with the platform line separator.
                                final String nl = System.getProperty("line.separator");
                                if (trackInfo.getSongTitle().length() > 0)
                                {
                                    trackInfoTitle =
                                            audioItem.title + nl + nl + trackInfo.getSongTitle();
                                }
                                else
                                {
                                    trackInfoTitle = audioItem.title;
                                }
                                // Any non-zero status counts as online, zero as offline.
                                newInfo = Audio589011.this.getString(trackInfo.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline);
                                newInfo = newInfo + nl +
                                        Audio589011.this.getString(R.string.metadata_current_listeners,
                                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                                newInfo = newInfo + nl +
                                        Audio589011.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                                newInfo = newInfo + nl +
                                        Audio589011.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                                newInfo = newInfo + nl +
                                        Audio589011.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                            }
                            else
                            {
                                // The song title from the tags takes priority over the item's
                                // title. Because the server-statistics text is empty, its row is
                                // hidden in the dialog.
                                trackInfoTitle = (tags.getSongTitle().length() > 0) ?
                                        tags.getSongTitle() : audioItem.title;
                                newInfo = "";
                            }
                            trackInfoShoutcast = newInfo;
                            // Artist, album and year come from a file's metadata; for a live
                            // stream they are blanked, so `onPrepareDialog` hides those rows.
                            trackInfoArtist = tags.artist;
                            trackInfoAlbum = tags.album;
                            trackInfoYear = tags.year;
                            trackInfoDescription = audioItem.description;
                            // A freshly shown dialog starts at the top; only a recreated dialog
                            // uses a saved scroll offset. Setting showingTrackInfo makes
                            // onPrepareDialog fill the views and onSaveInstanceState record the
                            // scroll position.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                            differsFromLastBad(audioItem.uri);
                        }
                    }
            );
        }
    }

    /**
     * Tints the shuffle button to show the mode: primary colour for SHUFFLE, which keeps the
     * current drawable, and accent colour with the standard shuffle drawable for SEQUENTIAL or any
     * other value.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode)
    {
        final ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            final int newColor;
            switch (mode)
            {
                case SHUFFLE:
                    newColor = primaryColor;
                    break;

                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = accentColor;
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            v.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be separate objects, then updates the icon, stores the mode, and shows a toast when a
     * message is given. Menu callers pass null to stay silent; the indicator button passes a
     * message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,
                                final String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist p = null;
        if (audioService != null) p = audioService.getPlaylist();
        if (p != null)
        {
            p.shuffleMode = mode;
            // The service's copy is shuffled again only when there is no local playlist or
            // hasSameOrder says the two orders differ after the local shuffle.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !p.hasSameOrder(playlist)))
            {
                p.shuffle();
            }
        }

        updateShuffleIcon(mode);
        final SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously, so the new mode is stored before getShuffleMode
                // next reads it.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Repeat button state: ONE_TRACK shows the repeat-one drawable in primary colour, ALL_TRACKS
     * the repeat drawable in primary colour, OFF the repeat drawable in accent colour. Any other
     * value also uses accent.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode)
    {
        final ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            final int newColor;
            switch (mode)
            {
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    newColor = primaryColor;
                    break;

                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = accentColor;
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            v.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order of steps as setShuffleMode, but the service takes the mode through its own
     * setRepeatMode, and no reordering is involved.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,
                               final String message)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        final SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One click listener is attached to both buttons and tells them apart by the button id; the
     * cancel listener covers back and touches outside the dialog.
     */
    private void showConfirmDialog(final String msg,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).
            setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when isPlaying is true and the service holds this screen's
     * playlist; otherwise the play button is shown. Exactly one of the two is visible. Example:
     * another playlist playing in the service shows play here.
     */
    private void updatePlayPauseVisibility(final boolean isPlaying)
    {
        boolean playing = (isPlaying == true && isCurrentPlaylistPlaying());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null string that differs from lastBadHtml. A null string gives false,
     * and a null lastBadHtml makes any non-null string differ.
     */
    private boolean differsFromLastBad(final String html)
    {
        boolean different = false;
        if (html != null) different = !html.equals(lastBadHtml);
        return different;
    }

    /**
     * Before the storage step, API 23 and later require the user to allow system-settings writes
     * on a settings screen. The pending pair is stored first so onActivityResult can continue with
     * requestSetSound after the user returns.
     */
    private void requestWriteSettings(final int requestType,
                                      final int trackNumber)
    {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackNumber;
        final String rationale = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener dl =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The "package:" URI opens that settings screen on the entry for
                                // the package "com.TorteTro". Its result arrives in
                                // onActivityResult under PERMISSION_SYSTEM_WRITE_REQUEST_CODE.
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.TorteTro"));
                                startActivityForResult(intent, PERMISSION_SYSTEM_WRITE_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        final DialogInterface.OnCancelListener cl =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(rationale, dl, cl);
    }

    /**
     * Reuses one Toast, created on first use with empty text, and changes its text before each
     * show, so quick messages from the shuffle and repeat buttons replace each other. Null or
     * empty messages are ignored.
     */
    private void showToast(final String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (Audio589011.this.toast == null)
            {
                Audio589011.this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (Audio589011.this.toast != null)
            {
                Audio589011.this.toast.setText(msg);
                Audio589011.this.toast.show();
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * whether a file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(final String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Activity whose playlist and services are read. It must be assigned before execute,
         * because doInBackground reads its fields directly.
         */
        Audio589011 audio;

        /**
         * Returns true when any cache entry was changed, which tells onPostExecute to redraw the
         * list. With the audio service bound it also updates play-state statuses; without it, it
         * only makes the downloaded flags match the files. Both loops stop early when the task is
         * cancelled.
         */
        @Override
        protected Boolean doInBackground(final Void[] unused)
        {
            boolean result = false;
            if (audio.playlist != null && audio.audioCacheService != null)
            {
                // allowCache decides whether a cached file may count as present.
                // cacheDownloadEnabled, meaning connected, decides whether queued items are queued
                // again.
                final boolean allowCache = NetworkState.canUseCache();
                final boolean cacheDownloadEnabled = NetworkState.isConnected();
                String url;
                if (audio.audioService != null)
                {
                    result = false;
                    // When the service holds a different playlist, every item is treated as not
                    // the current track, so any PLAYING or STREAMING status left in this playlist
                    // is changed to STOPPED.
                    boolean playlistMatchesService = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    final AudioItem currentItem;
                    if (playlistMatchesService)
                    {
                        currentItem = audio.audioService.getCurrentItem();
                    }
                    else
                    {
                        // An empty item is used so that `isSameTrack` matches nothing when the service
                        // is playing a different playlist.
                        currentItem = AudioItem.empty();
                    }

                    int limit = audio.playlist.size();
                    for (int i = 0; i < limit && !isCancelled(); ++i)
                    {
                        final AudioItem item = audio.playlist.getItem(i);
                        if (item == null) continue;
                        url = item.uri;
                        boolean itemMatchesService = item.isSameTrack(currentItem);
                        // Making the flag match the file: a downloaded flag whose file is missing,
                        // or whose cache may not be used, is cleared. A DOWNLOADED state without
                        // the flag either gets the flag, if the file exists, or falls back to
                        // NONE. Each fix counts as a change.
                        if (audio.audioCacheService.hasItem(url))
                        {
                            final CacheItem cacheItem = audio.audioCacheService.getItem(url);
                            if (cacheItem.downloaded)
                            {
                                if (!(allowCache && audio.cachedFileExists(cacheItem.fileName)))
                                {
                                    audio.audioCacheService.setDownloaded(url, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (allowCache && audio.cachedFileExists(cacheItem.fileName))
                                {
                                    audio.audioCacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            // After the reconciliation, QUEUED items are queued for download again
                            // when online, as long as they are downloadable and not live. PLAYING
                            // or STREAMING statuses on anything but the service's current track
                            // become STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (cacheDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    audio.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playlistMatchesService || !itemMatchesService))
                            {
                                audio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // From here on only the service's current item in the matching playlist is
                        // handled. Its status follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged when stopped. Setting it
                        // counts as a change even if the value was already the same.
                        if (!playlistMatchesService || !itemMatchesService) continue;
                        CacheItem.CacheState newState;
                        if (audio.audioService.isPlaying())
                        {
                            if (audio.audioService.isStreaming())
                            {
                                newState = CacheItem.CacheState.STREAMING;
                            }
                            else
                            {
                                newState = CacheItem.CacheState.PLAYING;
                            }
                        }
                        else
                        {
                            if (!audio.audioService.isPaused()) continue;
                            newState = CacheItem.CacheState.PAUSED;
                        }
                        audio.audioCacheService.setStatus(url, newState);
                        result = true;
                    }
                }
                else
                {
                    // No playback service: only the downloaded flag and the DOWNLOADED state are
                    // made to match the files, by the same rules as above.
                    result = false;
                    final int limit = audio.playlist.size();
                    for (int i = 0; i < limit && !isCancelled(); ++i)
                    {
                        final AudioItem item = audio.playlist.getItem(i);
                        if (item == null) continue;
                        url = item.uri;
                        if (audio.audioCacheService.hasItem(url))
                        {
                            final CacheItem cacheItem = audio.audioCacheService.getItem(url);
                            if (cacheItem.downloaded)
                            {
                                // An entry that is already consistent is skipped, so it does not
                                // set result.
                                if (allowCache && audio.cachedFileExists(cacheItem.fileName)) continue;
                                audio.audioCacheService.setDownloaded(url, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (allowCache && audio.cachedFileExists(cacheItem.fileName))
                                {
                                    audio.audioCacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread after doInBackground. The whole list is redrawn only if the task
         * was not cancelled and an entry changed.
         */
        @Override
        protected void onPostExecute(final Boolean needsUpdate)
        {
            if (!isCancelled() && needsUpdate && audio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Always yields "audio_event"; the callers in this class compute it without keeping the value.
     */
    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + EVENT_SUFFIX;
    }

    /**
     * Set when the binding connects and cleared in onDestroy; the methods in this class check it
     * for null before using it.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created in onCreate. All three receivers are registered through it, so they only get
     * broadcasts sent in this process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED both replace the activity's
     * playlist with the manager's current one, keep the stored modes, hand it to the service and
     * redraw the list. Only LOADED saves again, because an expand request already asks for
     * SAVE_AFTER_EXPANDING. NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.TorteTro.Audio589011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before playlist is replaced, so it compares the service with the
                // playlist being superseded. It is true when the service has no playlist or holds
                // that same one, and false without a service, which means audioService is non-null
                // whenever it is true.
                boolean playListMatchesService = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playListMatchesService = false;
                }
                // The modes are read before the replacement, so if the preferences give null, the
                // fallback comes from the old playlist rather than from the incoming one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio589011_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Stores the freshly loaded playlist again through the manager, using the same
                    // file name.
                    savePlaylist();
                    if (playListMatchesService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Resumes the blinking time label when the service is paused on this playlist,
                    // matching the Paused branch of AudioServiceReceiver.
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.TorteTro.Audio589011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist: it is built from the resource arrays, and the result
                // comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.TorteTro.Audio589011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as LOADED, without the save, followed by hiding the refresh
                // progress that expandPlaylist started.
                boolean playListMatchesService = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playListMatchesService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio589011_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playListMatchesService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.TorteTro.Audio589011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.TorteTro.Audio589011.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is parsed with PlaylistStatus.valueOf. Only ERROR_EXPANDING has
                // an effect, ending the refresh progress; a missing status extra is ignored.
                final String statusName = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {

        }
    }

    /**
     * Follows the playback service's broadcasts. Every broadcast is ignored unless the service
     * holds this screen's playlist, so playback started from another list leaves these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) return;

            if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.TorteTro.extra.STATE");
                intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // Preparing: shows the service's now-playing text, shows pause, stops blinking
                    // and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: resets the seek bar and time and shows play. The title is blanked
                    // unless it already reads no_track, so an idle screen keeps that text.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing: updateSeekBar sets the range again and restarts the once-a-second
                    // position updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null)
                {
                    // The position is read from the extra, defaulting to 0, and is shown both as
                    // seek bar progress, in the same unit as the maximum set from getDuration, and
                    // as formatted time.
                    final int pos = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped, any other text is
                // replaced by an empty string unless the title already shows no_track, which
                // matches the Stopped branch above.
                String nowPlaying = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitleText(nowPlaying);
            } else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place; a broadcast without a message changes
                // nothing.
                final String errMsg = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
                if (errMsg != null) setTrackTitleText(errMsg);
            }
        }
    }

    /**
     * Dialog ids for showDialog. The three request codes below also serve as context-menu group
     * ids, so onCreateTrackContextMenu and onContextItemSelected share them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    private static final int MY_RINGTONE_REQUEST_CODE = 1;
    private static final int MY_NOTIFICATION_REQUEST_CODE = 2;
    private static final int MY_ALARM_REQUEST_CODE = 3;
    private static final int PERMISSION_SYSTEM_WRITE_REQUEST_CODE = 50;

    // Context menu groups
    private static final int SHARE_MENU_GROUP = 4;
    /**
     * onContextItemSelected dispatches on the group id alone, so these values and the three
     * request codes must all differ. onCreateTrackContextMenu adds the track-info, sound and share
     * groups; the remaining groups are handled in the same switch.
     */
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int CACHE_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_1_MENU_GROUP = 14;
    private static final int PLAY_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESTART_MENU_GROUP = 18;
    private static final int DELETE_MENU_GROUP = 19;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Kept only while needRefresh is set; showRefreshAction expands it to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * shows the progress. It is saved in the instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the menu. It follows playlistExpandable when the
     * playlist comes from the manager, and is saved in the bundle.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * The activity's own playlist object. It is replaced by the manager's copy or by the service's
     * instance when the service already holds the same playlist.
     */
    private Playlist playlist;
    private PlaylistCacheTask cacheTask;

    private AudioCacheApi cacheRequest;
    private PlayerType streamType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirrors the text last given to the title view, so checks against no_track need no view. It
     * is saved in the bundle and set again in onCreate.
     */
    private String statusText;
    /**
     * Stops onStart from binding a second time while a bind is still pending; onStop clears it
     * after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * The track-info dialog's content view, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private Toast toast = null;

    /**
     * Replaced by applyThemeColors in onCreate and when the toolbar swatch arrives. The primary
     * colour tints active controls and the accent colour inactive indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * -1 means no sound request is waiting. The two fields are set together by requestSetSound and
     * requestWriteSettings and cleared together when the request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * When true, the first track is played once both the service and the playlist are present,
     * after which it is reset. onCreate starts it as false.
     */
    private boolean startFromFirst;
    /**
     * Whether the playlist is built by the manager service rather than directly from resources. It
     * decides the save in onStop and the reload in onRestart, and is saved in the bundle.
     */
    private boolean playlistExpandable;

    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound = false;

    private AudioCacheService audioCacheService;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Each flag both adds its context-menu entry and is checked again when that entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Phase of the blinking time label; the blinker shows the label when it is true and hides it
     * when it is false, flipping it each tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is played once, by
     * whichever comes last, onServiceConnected or refreshPlaylistView, and reset to -1 afterwards.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to the playback service. On connect it makes the service and this screen agree on
     * one playlist, restores paused blinking and any pending auto-play, and refreshes the
     * controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder must be a `ServiceBinder`. The null checks that follow allow
            // `serviceRef.get()` to return null, and the rest of this method copes with that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }
            // Rules for agreeing on a playlist: if the service already holds a non-empty copy of
            // the same playlist, that instance replaces the local one so its index and state are
            // kept. If it holds a different non-empty playlist, that one stays. If it holds none
            // or an empty one, it receives the local playlist.
            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0)
                {
                    if (playlist.isSamePlaylist(p))
                    {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(p);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play runs only here when the playlist already existed at connect time;
                // otherwise refreshPlaylistView handles it once the playlist arrives.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirst = false;
                }
                else if (startFromFirst)
                {
                    playTrackAt(0);
                    startFromFirst = false;
                }
            }
            // Icons are refreshed because, without stored preferences, the modes now fall back to
            // the playlist possibly adopted from the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    /**
     * Binding to the cache service, which tracks downloaded files for the playlist items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected right after binding, before any other call on the
            // cache service, and this activity's own file is merged into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio589011_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // The cache request is cleared together with the binding.
            cacheRequest = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies the current phase, then flips it, so the label alternates between
        // visible and invisible.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position and shows it. It reschedules itself after 1000 ms only
     * while the service is playing, so the loop ends on pause or stop. A position of -1 shows as
     * "0:00".
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar != null)
            {
                int pos = audioService.getCurrentPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Starts playback of one row. It moves the local current index, finds the item through the
     * adapter, hands the playlist to the service and sends the play action with TRACK_INDEX.
     * Without an item or a service only the index changes. titleView is cleared so the next title
     * update looks the view up again.
     */
    private void playTrackAt(final int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = adapter.getItem(index);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // If the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected then updates the controls. Otherwise they are updated at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else updateSeekBar();
        }
    }

    /**
     * Each of these setters looks up its view lazily and does nothing when the layout lacks it.
     */
    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeText);
    }

    private void setTrackTitleText(final String newTitle)
    {
        // statusText is updated even when the view is missing, so later checks against no_track
        // still work.
        statusText = newTitle;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(newTitle);
    }

    /**
     * Rebuilds the seek bar state from the service. The bar is looked up anew each call. It is
     * enabled only while the service holds this playlist; then it shows duration, position and
     * title, schedules seekUpdater while playing, and listens for user drags. Otherwise everything
     * is reset to "0:00" and no_track and the list is redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    final int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is taken from the service only when none is shown yet or it reads
                    // no_track, so an error message or stream text already showing is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows as "0:00".
                    int dur = audioService.getDuration();
                    if (dur != -1) setTotalTimeText(TimeFormatter.format(dur));
                    else setTotalTimeText("0:00");
                    if (audioService.isPlaying()) seekBar.postDelayed(seekUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // Drags seek the player only if the service still holds this playlist when the
                // drag happens. The time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio589011.this.audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                Audio589011.this.audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the file name. The playlist itself goes to the manager through its
     * static current playlist, which is set before the service is started.
     */
    private void savePlaylist()
    {
        final Intent intent =
                new Intent("com.TorteTro.Audio589011.PlaylistManager.action.SAVE",
                           null,
                           this,
                           Audio589011_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio589011_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null) blinker.start();
    }

    /**
     * The label is forced visible after stopping, because the blinker might stop on a hidden
     * phase. Nothing happens while the label has not been looked up yet.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // PlaylistAdapter.TrackClickListener implementation

    @Override
    public void onTrackClick(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ACTIVITY_TYPE, "Play", "Audio589011");
    }

    // PlaylistAdapter.ContextMenuListener implementation

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position)
    {
        // The row position is stored as each entry's item id and the action as its group id, so
        // onContextItemSelected can get both back. An invalid position gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // The track-info entry is offered only for an existing item; a null item gets the
                // generic menu title instead.
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony; hasTelephony also counts a
            // missing TelephonyManager as telephony.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(MY_RINGTONE_REQUEST_CODE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(MY_NOTIFICATION_REQUEST_CODE, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(MY_ALARM_REQUEST_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays. A template
     * playlist carrying the id, the current modes and the owner class is placed in the manager's
     * static slot first. The request uses the application context and asks the manager to save
     * after expanding. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        final Intent intent =
                new Intent("com.TorteTro.Audio589011.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio589011_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        // The same id is used when onCreate builds the playlist directly, so playlists built
        // either way carry one id.
        pe.id = "Audio589011/playlist_21";
        pe.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio589011_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio589011_track_files);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio589011_track_titles);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589011_track_descriptions);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio589011_track_types);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Show progress on the refresh action while the playlist is expanded.
        showRefreshAction();
    }

    /**
     * Creates the list adapter on first use and otherwise swaps in the current playlist, then
     * restores the saved scroll position. After that it handles a pending auto-play, which starts
     * only if the service is stopped, or paused on a different playlist, so ongoing playback of
     * this playlist is not restarted.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            final PlaylistAdapter adapter =
                    new PlaylistAdapter(this,
                                        this,
                                        this,
                                        playlist,
                                        R.layout.audio_list_row_audio589011);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0)
        {
            boolean playListMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
            // autoPlayTrack is consumed even when the condition blocks playback, so it is tried at
            // most once.
            if (audioService.isStopped() || (audioService.isPaused() && !playListMatchesService))
            {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (startFromFirst)
        {
            boolean playListMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playListMatchesService))
            {
                playTrackAt(0);
            }
        }
        else
        {
            return;
        }
        // Reached only from the two auto-play branches; the final else returns first, leaving
        // startFromFirst untouched.
        startFromFirst = false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A fixed-name preferences file, separate from the activity's own preferences returned by
     * Activity.getPreferences(MODE_PRIVATE), which the list-position methods use. Shuffle and
     * repeat modes therefore live in a different file from the list position.
     */
    private SharedPreferences getPreferences()
    {
        SharedPreferences prefs = getSharedPreferences("com.TorteTro.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Defaults to OFF when nothing is stored. Null is returned only if no preferences object is
     * available.
     */
    private Playlist.RepeatMode loadRepeatPreference()
    {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShufflePreference()
    {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * A stored preference takes priority. Only when it yields null does the mode come from the
     * playlist, then the service, then OFF. getShuffleMode follows the same order, ending at
     * SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatPreference();

        if (mode == null)
        {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShufflePreference();

        if (mode == null)
        {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * True whenever the service's playlist is the same as this screen's, whether playback is
     * running, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean playing = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    /**
     * Below API 23 no permission is needed, so the result is always true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Reads from the activity's own preferences and scrolls to the saved row, or to row 0 if none
     * was saved.
     */
    private void restoreListPosition()
    {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            final int x = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(x);
        }
    }

    /**
     * Saves the first fully visible row; for example, with rows 3 to 9 fully on screen it stores
     * 3. NO_POSITION, meaning no row is fully visible, is stored as 0. The playlist's player state
     * and current index are saved at the same time.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int x = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (x == RecyclerView.NO_POSITION) x = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, x);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows progress on the refresh action if it exists. Otherwise startProgressWhenReady is set
     * so onCreateOptionsMenu can show it once the menu is built.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type)
    {
        String retval = null;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                retval = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                retval = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                retval = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return retval;
    }

    /**
     * Checks run in this order: external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and for a ringtone the device has telephony. Each
     * failure shows a long toast. If all pass, SetRingtoneService receives the item, the playlist
     * folder and the sound type, and reports back to SetRingtoneReceiver.
     */
    private void setAsSound(final int index, final int type)
    {
        if (isExternalStorageMounted())
        {
            final Playlist p = playlist;
            AudioItem item = null;
            if (p != null)
            {
                if (p.isValidIndex(index))
                {
                    item = p.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        final String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        final String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", p.folder);
                        intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            final String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Return from the write-settings screen. The grant is checked with canWriteSettings rather
     * than taken from resultCode. If granted and a request is pending, the storage-permission step
     * follows. If denied, the pending pair is cleared. Every request code is still passed to the
     * superclass.
     */
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data)
    {
        if (requestCode == PERMISSION_SYSTEM_WRITE_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                // Permission granted
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // Permission denied
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The menu item id carries the track position and the group id carries the action, as set up
     * in `onCreateTrackContextMenu`. An item id of -1 is passed on to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            final int groupId = item.getGroupId();
            Intent intent = null;
            boolean logPlay = false;
            switch (groupId) {
                // Track info is fetched asynchronously: the item is stored and the progress dialog
                // shown, and onPrepareDialog starts the matching loader.
                case TRACK_INFO_MENU_GROUP:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                // The sound entries go through two stages: system-settings write access first, on
                // API 23 and later, then the storage permission inside requestSetSound.
                case MY_RINGTONE_REQUEST_CODE:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSetSound(MY_RINGTONE_REQUEST_CODE, trackIndex);
                        }
                        else
                        {
                            requestWriteSettings(MY_RINGTONE_REQUEST_CODE, trackIndex);
                        }
                    }
                    break;
                case MY_NOTIFICATION_REQUEST_CODE:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSetSound(MY_NOTIFICATION_REQUEST_CODE, trackIndex);
                        }
                        else
                        {
                            requestWriteSettings(MY_NOTIFICATION_REQUEST_CODE, trackIndex);
                        }
                    }
                    break;
                case MY_ALARM_REQUEST_CODE:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSetSound(MY_ALARM_REQUEST_CODE, trackIndex);
                        }
                        else
                        {
                            requestWriteSettings(MY_ALARM_REQUEST_CODE, trackIndex);
                        }
                    }
                    break;
                case SHARE_MENU_GROUP:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                // The same text builder as the toolbar share fallback. An empty
                                // result falls back to the listening_to sentence with the app
                                // name.
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0)
                                {
                                    String startTextString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                    shareText = startTextString;
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;
                // Downloads a track and plays it when done. A PendingIntent that starts
                // AudioService with the play action for this row is built. It carries the playlist
                // id, the manager prefix, the title and a nested PendingIntent that reloads the
                // saved playlist. Each PendingIntent gets its own IdGenerator request code, so the
                // system does not merge it with an earlier one.
                case DOWNLOAD_AND_PLAY_MENU_GROUP:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            int playRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY",
                                    null,
                                    Audio589011.this,
                                    AudioService.class);
                            playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio589011_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.TorteTro.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio589011_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode,
                                    playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // With the cache service bound, the download starts directly
                                    // with the play intent attached. Otherwise a DOWNLOAD intent
                                    // is sent at the end of this method, which also starts the
                                    // cache service.
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    // No cache service yet, so let it start and play when done.
                                    intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                                    intent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", playPendingIntent);
                                }
                                logPlay = true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Caching without playback: it is queued directly when the cache service is bound,
                // or otherwise sent as a DOWNLOAD intent with AUTOPLAY false.
                case CACHE_MENU_GROUP:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                            }
                            else
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it the choice does
                // nothing.
                case CANCEL_DOWNLOAD_MENU_GROUP:
                    if (playlist != null && audioCacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case PLAY_1_MENU_GROUP:
                case PLAY_MENU_GROUP:
                    playTrackAt(trackIndex);
                    logPlay = true;
                    break;
                // Pause and stop apply only to the row that is current in this playlist while the
                // service holds it; the intent is sent at the end.
                case PAUSE_MENU_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                    break;
                case STOP_MENU_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                    break;
                // Restart: if this row is the one playing, the player seeks to 0; in every case
                // with a bound cache the row's size entry is set to 0. The list is redrawn only if
                // one of these happened.
                case RESTART_MENU_GROUP:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deleting a cached file: directly when the cache service is bound, otherwise
                // through a DELETE intent.
                case DELETE_MENU_GROUP:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.TorteTro.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                            }
                            else
                            {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // One intent at most is collected in the switch and sent here. Play and
            // download-and-play also log a play event.
            if (intent != null) startService(intent);
            if (logPlay)
            {
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ACTIVITY_TYPE, "Play", "Audio589011");
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every group handled in the switch is reported as consumed, even when nothing could be
        // done.
        return true;
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist fromService = audioService.getPlaylist();
            if (fromService != null)
            {
                Playlist.logState();
                // When the service holds a different instance of the same playlist, the new
                // playlist is pointed at the service's current track. The service's own index is
                // used if it still matches its current item; otherwise the item is looked up in
                // the new playlist by identity, then by URI. Example: the service's index 4 no
                // longer matches, and the current item is found at 2 in the new list, so index 2
                // is set. Not found gives -1, and the index stays as it was.
                if (!fromService.isEqualTo(playlist))
                {
                    // If the service holds an unrelated playlist, the method returns here and the
                    // service is left with its own playlist.
                    if (!fromService.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = fromService.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(fromService.getItem(index), audioService.getCurrentItem()))
                    {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, including when
                // it is equal to this one and no index work was needed.
                newPlaylist.playerState = audioService.getState();
            }
            // `startPosition` is reset every time the service receives a playlist. This happens in
            // every place in this class that calls `setPlaylist`.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    /**
     * Saves dialog and progress state so onCreate can rebuild it. The scroll offset is written
     * only while the track-info dialog is shown and its view exists; otherwise it is restored as
     * 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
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

        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Sets up the screen in this order: controls stub, button listeners, list, restored bundle
     * state, auto-play request, and then the playlist source. If the manager is idle, an
     * expandable playlist is loaded through the manager and a fixed one is built straight from the
     * resource arrays. If the manager is busy, only the flags are set up and the result arrives
     * later by broadcast.
     */
    @Override
    public void onCreate(final Bundle icicle)
    {
        super.onCreate(icicle);
        boolean hasTrackInfo = false;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio589011_activity_title);
        final ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null)
        {
            v.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
            // of taking one from the stub.
            v.setInflatedId(-1);
            final View iv = v.inflate();
            if (iv == null)
            {
                // Hide the placeholder if the controls could not be inflated.
                v.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The layout must contain the recycler; it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        if (icicle != null)
        {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) hasTrackInfo = true;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) setTrackTitleText(statusText);
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // A track index requested by the launching intent, played once the service and the
            // playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;
        if (!Audio589011_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio589011_track_types,
                    R.array.Audio589011_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Example: a fresh start, with no track-info dialog showing and none pending,
                // passes 86 400 000 ms; restoring one passes 0.
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? MILLISECS_PER_DAY : 0L);
            }
            else
            {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // current modes and the same id that expandPlaylist uses.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio589011/playlist_21";
                pe = pe.addTracks(this,
                        R.array.Audio589011_track_files,
                        R.array.Audio589011_track_titles,
                        R.array.Audio589011_track_descriptions,
                        R.array.Audio589011_track_types);
                pe.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is still working, the expandable flag is worked out again only on
            // a fresh start; a recreated activity already has it from the bundle.
            if (icicle == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio589011_track_types,
                        R.array.Audio589011_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio589011_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display d = wm.getDefaultDisplay();
        if (d != null)
        {
            displayRotation = d.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Sets the control tints. -1 means the primary colour comes from the toolbar theme, and if
     * that theme attribute is missing the previous primary colour stays. Because -1 is also the
     * int value of opaque white, white cannot be passed in explicitly. The accent colour is the
     * theme's secondary colour, falling back to primary, and tints the shuffle and repeat
     * indicators; primary tints the rest.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }
        accentColor = primaryColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(primaryColor);
        final TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) current.setTextColor(primaryColor);
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) total.setTextColor(primaryColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio589011_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * A delayed ad load fills the same content ad layout as onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The info task is cancelled so its listener does not post to a destroyed activity. The
     * service binding itself is already released in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds with the START action unless a binding exists or is pending, registers the three local
     * receivers if they are missing, and refreshes the controls. onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
            filter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
            filter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
            filter.addAction("com.TorteTro.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TorteTro.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.TorteTro.Audio589011.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TorteTro.Audio589011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TorteTro.Audio589011.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TorteTro.Audio589011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TorteTro.Audio589011.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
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

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio589011_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // After unbinding, bindRequested is cleared so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the activity comes back.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * After a restart the playlist is refreshed: an EXPANDED status expands again, and a SAVED
     * status reloads the file with a one-day maximum age. Other statuses leave the playlist
     * unchanged.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            final PlaylistStatus status =
                    Audio589011_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved here so it is stored before the activity can be stopped or
        // destroyed.
        saveListPosition();
        retainingInstance = false;
    }

    // View.OnClickListener implementation

    @Override
    public void onClick(final View v) {
    // Player buttons. Play hands the playlist to the service and plays the current index, or 0
    // without a playlist. Previous and next go to the service only while it holds this playlist;
    // otherwise they just move the local index and redraw the list without playing. Shuffle
    // toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
    if (v == null) return;
    String msg = null;
        final int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.TorteTro.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ACTIVITY_TYPE, "Play", "Audio589011");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                msg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
            }
            else
            {
                msg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    break;
                case ONE_TRACK:
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    break;
                case ALL_TRACKS:
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the toolbar menu. The share action is shown always or removed, according to
     * shareMenuEnabled. The refresh action is kept only when needRefresh is set, and any progress
     * requested earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus that match the current modes
     * each time the menu opens; any repeat mode other than the two named ones checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }
                else
                {
                    id = R.id.shuffle_mode_on;
                }
                item = sub.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean consume = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consume = true;
                break;
            // Refresh saves the list position first, so restoreListPosition can go back to it
            // after the expanded playlist is shown.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ACTIVITY_TYPE, "Refresh", "Audio589011");
                consume = true;
                break;
            // The repeat entries are consumed only when a playlist exists. The shuffle entries
            // apply without that check but fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consume = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consume = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consume = true;
                }
                break;
            // Share text prefers the service's current track, with the remote URI added, even if
            // that track belongs to another playlist. Without a track it uses the local current
            // item, and if nothing is found it uses a sentence with the app name.
            case R.id.share:
                String msg = "";
                AudioItem audioItem = null;
                if (audioService != null && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, trackName);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (msg.length() > 0) msg += " ";
                        msg += audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && -1 != playlist.getCurrentIndex())
                    {
                        audioItem = playlist.getCurrentItem();
                        msg = buildNowPlayingText(audioItem);
                    }
                }
                if (msg.length() == 0)
                {
                    String startTextString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                    msg = startTextString;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                consume = true;
                break;
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consume = true;
                break;
            default:
                break;
        }
        return consume || super.onOptionsItemSelected(item);
    }

    /**
     * Creates the dialogs. The track-info view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and both OK and cancel clear showingTrackInfo. Cancelling the progress
     * dialog cancels the running loader and removes the dialog, so the next request builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
            {
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                showingTrackInfo = false;
                            }
                        }
                        ).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                        );
                dialog = builder.create();
                break;
            }
            case PROGRESS_DIALOG:
            {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio589011.this.removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called before every showing. For track info, each of the five sections (title excepted)
     * shows its heading, line and text only when its text is non-empty. For progress, it starts
     * the loader for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);        // Call super each time a dialog is shown.
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View hv = trackInfoView.findViewById(R.id.artist_heading);
                    View lv = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (hv != null)
                        {

                            hv.setVisibility(View.VISIBLE);
                        }
                        if (lv != null)
                        {

                            lv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (hv != null)
                        {
                            hv.setVisibility(View.GONE);
                        }
                        if (lv != null)
                        {
                            lv.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    hv = trackInfoView.findViewById(R.id.album_heading);
                    lv = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (hv != null)
                        {

                            hv.setVisibility(View.VISIBLE);
                        }
                        if (lv != null)
                        {

                            lv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (hv != null)
                        {
                            hv.setVisibility(View.GONE);
                        }
                        if (lv != null)
                        {
                            lv.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    hv = trackInfoView.findViewById(R.id.year_heading);
                    lv = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (hv != null)
                        {

                            hv.setVisibility(View.VISIBLE);
                        }
                        if (lv != null)
                        {

                            lv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (hv != null)
                        {
                            hv.setVisibility(View.GONE);
                        }
                        if (lv != null)
                        {
                            lv.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    hv = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lv = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (hv != null)
                        {

                            hv.setVisibility(View.VISIBLE);
                        }
                        if (lv != null)
                        {

                            lv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (hv != null)
                        {
                            hv.setVisibility(View.GONE);
                        }
                        if (lv != null)
                        {
                            lv.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    hv = trackInfoView.findViewById(R.id.description_heading);
                    lv = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0)
                    {
                        if (hv != null)
                        {

                            hv.setVisibility(View.VISIBLE);
                        }
                        if (lv != null)
                        {

                            lv.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // text has been laid out; it is restored only when a description is
                            // shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    else
                    {
                        if (hv != null)
                        {
                            hv.setVisibility(View.GONE);
                        }
                        if (lv != null)
                        {
                            lv.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case PROGRESS_DIALOG:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // A non-live item is read through AssetInfoTask when it is an app asset, or
                    // through StreamInfoTask using its URI.
                    if (!item.type.isLiveStream())
                    {
                        pendingItem = item;
                        TrackInfoTask.Listener l =  new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo2 trackInfo)
                            {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetInfoTask loader =
                                    new AssetInfoTask(l);
                            infoTask = loader;
                            try
                            {
                                String path = item.uri;
                                // The asset path is the folder plus the URI, for example "music"
                                // and "a.mp3" give "music/a.mp3". An empty folder uses the URI
                                // alone, and no playlist falls back to the playlist id as the
                                // folder.
                                String folder = (playlist != null) ? playlist.folder : "Audio589011/playlist_21";
                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + item.uri;
                                }
                                loader.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the request is dropped and the
                                // progress dialog removed with an error toast. Compressed assets
                                // cannot be opened this way either, since openFd throws for them.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                final Runnable r = new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        Audio589011.this.removeDialog(PROGRESS_DIALOG);
                                        final String text = Audio589011.this.getString(R.string.error_getting_track_info);
                                        Toast.makeText(Audio589011.this, text, Toast.LENGTH_LONG).show();
                                    }
                                };

                                if (handler != null) handler.post(r);
                            }
                        }
                        else
                        {
                            StreamInfoTask loader =
                                    new StreamInfoTask(l);
                            infoTask = loader;
                            loader.execute(new String[] {item.uri});
                        }
                    }

                    else
                    {
                        // A live stream is queried only when its URI differs from lastBadHtml;
                        // otherwise the dialog opens at once with the empty sentinel, showing
                        // title and description only.
                        if (differsFromLastBad(item.uri))
                        {
                            pendingItem = item;
                            TrackInfoTask.Listener l =  new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(final TrackInfo2 trackInfo)
                                {
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            TrackLoader loader =
                                    new TrackLoader(l);
                            infoTask = loader;
                            loader.execute(new String[] {item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }

                }
                else
                {
                    // A progress dialog without a pending item, for example after a cancel, is
                    // removed and an error toast is shown.
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            Audio589011.this.removeDialog(PROGRESS_DIALOG);
                            final String text =
                                    Audio589011.this.getString(R.string.error_getting_track_info);
                            Toast.makeText(Audio589011.this, text, Toast.LENGTH_LONG).show();
                        }
                    };

                    if (handler != null) handler.post(r);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Completes the storage-permission request that requestSetSound made, using the stored
     * pendingTrackIndex. An empty result array means the request was interrupted and nothing is
     * saved. The pending pair is cleared afterwards for every request code, including those passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_RINGTONE_REQUEST_CODE:
            // If request is cancelled, the result arrays are empty.
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Request for the permission was granted, so do a save.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_NOTIFICATION_REQUEST_CODE:
            // If request is cancelled, the result arrays are empty.
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Request for the permission was granted, so do a save.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_ALARM_REQUEST_CODE:
            // If request is cancelled, the result arrays are empty.
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Request for the permission was granted, so do a save.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A base colour other than -1 paints the controls bar. The highlight goes to applyThemeColors,
     * where -1 means the colour is looked up from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int base, final int highlight)
    {
        if (base != -1)
        {
            toolbarColor = base;
            final LinearLayout barLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (barLayout != null)
            {
                barLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(highlight);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
