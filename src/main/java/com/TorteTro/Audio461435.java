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
 * Acts as the PlaylistAdapter's track click and context menu listener and as the click listener
 * for the player buttons; refreshList passes this instance to the adapter, and onCreate registers
 * it on each control button.
 */
public class Audio461435 extends AndromoActivity implements
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener, View.OnClickListener {

	/**
	 * The color of the main toolbar.
	 */
	private int toolbarColor;

	/**
	 * Receives information from the playlist manager indicating that it has
	 * loaded, expanded or saved the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * LOADED and EXPANDED install the manager's current playlist and differ only in that
		 * LOADED also saves it and updates the controls. NOT_LOADED falls back to expanding, and
		 * an expanding error stops the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.TorteTro.Audio461435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated against the old playlist field before it is replaced, so it is true
				// when the service has no playlist or is still on this activity's list; e.g. an
				// idle service with a null playlist gets the new list.
				boolean autoplay = (audioService != null) &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// Read before the swap so that, if no preference file is available, the fallback
				// in getRepeatMode and getShuffleMode uses the previous list's modes rather than
				// whatever the loaded list carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Audio461435_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's current index and player state over into the new list
					// when the service plays the same playlist, and hands the list to the service.
					applyPlaylistSetup(playlist);
					refreshList();
					updateModeIcons();
					// Only this branch saves; the expand request built in expandPlaylist already
					// asks the manager to save after expanding.
					savePlaylist();
					if (autoplay)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					// Mirrors the Paused state broadcast, so reopening onto a paused track of this
					// list starts the time label blinking.
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.TorteTro.Audio461435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded is rebuilt from the resource arrays; that
				// request answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.TorteTro.Audio461435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean autoplay = (audioService != null) &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Audio461435_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistSetup(playlist);
					refreshList();
					updateModeIcons();
					if (autoplay)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not a list was available, so the spinner that expandPlaylist
				// started stops on every EXPANDED broadcast.
				stopRefresh();
			}
			else if ("com.TorteTro.Audio461435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.TorteTro.Audio461435.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The extra names a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other name. Only ERROR_EXPANDING needs action
				// here, to stop the spinner.
				String statusName = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefresh();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives information from the {@link AudioCacheService}.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives information from {@link SetRingtoneService}.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles broadcasts from the audio service about the player state, the position,
	 * the now playing text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Translates audio service broadcasts into control updates: state changes swap buttons and
		 * time display, position changes move the seek bar, and text and error broadcasts set the
		 * title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about some other playlist's playback are ignored, so they cannot move
			// this activity's controls.
			if (!isPlayingPlaylist()) return;

			if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
				final String playerStateName = intent.getStringExtra("com.TorteTro.extra.STATE");
				intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException if the state extra is missing, so every
				// STATE_CHANGED broadcast must carry it.
				final AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(playerStateName);

				switch (playbackState) {
				// A new track is starting: the title comes from the service, the pause button
				// shows and the position restarts at 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					showTimeLabel();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// A stopped player blanks the title, but a title showing the no-track text is left
				// as it is.
				case Stopped:
					resetSeekBar();
					updatePlayButtons(false);
					showTimeLabel();
					if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updateControls();
					updatePlayButtons(true);
					showTimeLabel();
					break;

				// Paused shows the play button and starts blinking the time label; the other
				// states call showTimeLabel, which stops the blinking.
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// The adapter is refreshed after every state change so the row indicators follow
				// the player; recyclerView is set in onCreate before any receiver is registered.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra is in milliseconds, the same scale as the seek bar
					// maximum that updateControls takes from getDuration; a missing extra moves
					// the bar to 0.
					final int msec = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
					seekBar.setProgress(msec);
					setCurrentTime(TimeFormatter.format(msec));
				}
			}
			else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");

				// A null or empty text shows the no-track string. Non-empty text is replaced by an
				// empty title while the service is stopped and a real title is already shown.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
						&& (trackTitle != null) && !trackTitle.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title unchanged.
				final String errorText = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Brings the cache statuses of the playlist items in line with the cache contents
	 * and the player state.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Must be set before execute; doInBackground reads the owner's playlist and services off
		 * the main thread.
		 */
		Audio461435 owner;

		@Override
		protected void onCancelled() {
		}

		/**
		 * Returns true when any cache status was changed. With an audio service, the play states
		 * are reconciled as well; without one, only the download flags and the DOWNLOADED state
		 * are checked.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;

			if (owner.playlist == null || owner.cacheService == null) {
				if (owner.playlist != null) {
					AudioCacheService cacheService = owner.cacheService;
				}
			}
			else {
				// Read once per run, so every track in the pass sees the same cache and network
				// conditions.
				final boolean cacheEnabled = NetworkState.canUseCache();
				final boolean isOnline = NetworkState.isConnected();

				if (owner.audioService != null) {
					// The service's current item is used only when it plays this same list;
					// otherwise comparisons are made against AudioItem.empty().
					final boolean isPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					final AudioItem currentItem = (isPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
					final int trackCount = owner.playlist.size();

					for (int i=0; i<trackCount; i++) {
						// Checked per track so that a cancel from onStop ends the pass early.
						if (isCancelled()) {
							break;
						}

						final AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String fromUri = item.uri;
						final boolean itemIsCurrent = item.isSameTrack(currentItem);

						// Only tracks the cache service already knows about have their download
						// state checked.
						if (owner.cacheService.hasItem(fromUri)) {
							// Check that previously downloaded files are still in the cache
							final CacheItem cacheItem = owner.cacheService.getItem(fromUri);
							if (cacheItem.downloaded) {
								// A downloaded file counts only while the cache is usable and while
								// it still exists. Otherwise, even an existing file is marked not
								// downloaded.
								if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName))) {
									// E.g. a track flagged downloaded while the cache is disabled
									// is cleared here even if its file still exists.
									owner.cacheService.setDownloaded(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Set as downloaded if the cache is usable and the file is not removed;
								// otherwise, set to NONE
								if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
									// A DOWNLOADED state whose flag is not set is turned into the
									// flag when the file is usable, or reset to NONE otherwise.
									owner.cacheService.setDownloaded(fromUri, true);
								}
								else {
									owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							final CacheItem.CacheState state = cacheItem.state;
							// A download that was queued before is queued again, but only while
							// online and only for downloadable tracks that are not live streams.
							if (isOnline && (state == CacheItem.CacheState.QUEUED)) {
								// Requeue the download if it was queued before
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									owner.cacheService.queueDownload(item.uri);
								}
							}
							else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
								    ( (!isPlaylist || !itemIsCurrent) )) {
								// Set as stopped if it isn't in this playlist or isn't the current item
								owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								// A track still marked PLAYING or STREAMING that is not the
								// service's current item on this list is marked STOPPED.
								changed = true;
							}
						}

						// The current item's status is set from the player on every pass,
						// STREAMING or PLAYING while playing and PAUSED while paused, and counts
						// as a change each time.
						if (isPlaylist && itemIsCurrent) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								}
								else {
									owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (owner.audioService.isPaused()) {
								owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without an audio service only the download state is reconciled; the continue
					// statements skip tracks that need no change so they do not count toward the
					// result.
					final int trackCount = owner.playlist.size();

					for (int i=0; i<trackCount; i++) {
						if (isCancelled()) {
							break;
						}

						final AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String fromUri = item.uri;
						if (owner.cacheService.hasItem(fromUri)) {
							// Check that previously downloaded files are still in the cache
							final CacheItem cacheItem = owner.cacheService.getItem(fromUri);
							// A downloaded file that still exists in a usable cache is left alone;
							// otherwise its flag is cleared.
							if (cacheItem.downloaded) {
								if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								owner.cacheService.setDownloaded(fromUri, false);
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Set as downloaded if the cache is usable and the file is not removed;
								// otherwise, set to NONE
								if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
									owner.cacheService.setDownloaded(fromUri, true);
								}
								else {
									owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							else {
								// Tracks that are neither flagged downloaded nor in the DOWNLOADED
								// state are skipped.
								continue;
							}
							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Runs on the main thread; the list is redrawn only when the pass finished uncancelled
			// and changed something.
			if (!isCancelled() && changed && (owner.recyclerView != null)) {
				// Update the UI to display the changed cache statuses
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean initialised = true;

	/**
	 * Checks the theme of the parent activities.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * Used to look up the application name for sharing.
	 */
	int appNameId = -1;

	/**
	 * The permission that is currently being requested.
	 */
	private int pendingPermissionType = -1;
	/**
	 * The playlist index for the pending request, -1 when none. The type is 1, 2 or 3 for
	 * ringtone, notification or alarm, and both fields are reset together.
	 */
	private int pendingPermissionItem = -1;

	/**
	 * The item whose track information is being loaded, and the task loading it.
	 */
	AudioItem pendingItem;
	/**
	 * Cancelled when the progress dialog is cancelled and in onDestroy; cleared by showTrackInfo
	 * once results arrive.
	 */
	TrackInfoTask pendingTask;

	/**
	 * True if the refresh spinner should be started once the action is available.
	 */
	private boolean refreshSpinning;

	/**
	 * True if the playlist has resources that can be expanded and refreshed.
	 */
	private boolean playlistExpandable;

	/**
	 * True to automatically play the first track once loading is complete.
	 */
	private boolean autoPlayPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Contents of the track info dialog.
	 */
	boolean trackInfoShowing;
	/**
	 * These fields are filled by setTrackInfo, saved and restored with the instance state and read
	 * by onPrepareDialog; a null or empty value hides its row in the dialog.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The scroll position of the info dialog, captured in onSaveInstanceState and reapplied after
	 * the description is set.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * Saved and restored with the instance state; isNewHtml treats a URI equal to it as not new,
	 * which makes the live stream info dialog skip the TrackLoader fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * The playlist that's being shown in the activity.
	 */
	private Playlist playlist;

	private AudioCacheApi cacheListener;

	/**
	 * Displays the playlist.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Also used by saveListPosition and restoreListPosition to keep the first visible row across
	 * reloads.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The current audio player.
	 */
	private AudioService audioService;

	/**
	 * The current cache service.
	 */
	private AudioCacheService cacheService;

	/**
	 * True if the cache service is bound.
	 */
	private boolean cacheBound;

	/**
	 * The list refresh action.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True if the refresh action is shown.
	 */
	private boolean refreshNeeded;

	/**
	 * Non-null only while registered, between onStart and onStop; the null checks in onStart
	 * prevent a second registration.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;

	/**
	 * The local broadcast manager handles communication with the services.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask metadataTask;

	/**
	 * The text shown as the track title.
	 */
	private String trackTitle;

	/**
	 * Views within the activity for displaying the status.
	 */
	private SeekBar seekBar;
	/**
	 * The views are looked up lazily and cached; onStop clears trackTitleView and seekBar so they
	 * are found again after a restart.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The buttons' color tint filters.
	 */
	private int primaryTint = -536870913;
	/**
	 * Both tints are overwritten by applyColors; primaryTint colors the active controls and
	 * secondaryTint the shuffle and repeat indicators when off.
	 */
	private int secondaryTint = -536870913;

	/**
	 * True if the service is bound to the activity.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called so onStart and playTrack do not bind twice before the
	 * connection arrives; both flags are reset when onStop unbinds.
	 */
	private boolean bindRequested = false;

	/**
	 * A Toast that updates as it's displayed.
	 */
	private Toast toast = null;

	/**
	 * Menu flags.
	 */
	private boolean ringtoneAllowed = true;
	/**
	 * These flags decide which context menu entries are offered and whether their handlers act;
	 * shareMenuAllowed governs the toolbar share action.
	 */
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;

	/**
	 * Blinking state of the current time label.
	 */
	private boolean timeLabelVisible = false;

	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted to
	 * it can touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * The screen rotation when the activity was created.
	 */
	private int rotation = -1;

	/**
	 * If defined, the track to automatically play when the activity starts.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameRes;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameRes = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameRes = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameRes = R.string.alarm_sound;
			break;
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}

		return getString(nameRes);
	}

	/**
	 * Builds the string "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Updates the status string.
	 */
	private void setTrackTitle(String title) {
		// The text is stored even when the view is missing, so saved state and the no-track
		// comparisons elsewhere still see it.
		trackTitle = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Updates the current time status string.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Displays the updated total time status string.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// Blinks the current time while paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		// Toggles visibility on each tick; the flag starts false, so the first tick hides the
		// label and the next one shows it again.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
				timeLabelVisible = !timeLabelVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Stops the blinking and forces the label visible, but does nothing until currentTimeView has
	 * been looked up.
	 */
	private void showTimeLabel() {
		if ((blinkHelper != null) && (currentTimeView != null)) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up if needed and returns both the bar and the time label to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Updates the seek bar while the player is running.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself every 1000 ms only while the service is playing, so the updates end
		// by themselves after a pause or stop. A position of -1 shows 0:00.
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				final int msec = audioService.getCurrentPosition();
				if (msec != -1) {
					seekBar.setProgress(msec);
					setCurrentTime(TimeFormatter.format(msec));
				}
				else {
					seekBar.setProgress(msec);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Updates the seek bar, times, title and play buttons from the player state.
	 */
	private void updateControls() {
		// The seek bar is looked up again on each call because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// This branch enables the controls only when the service plays this activity's list;
			// otherwise the code after it disables and blanks everything.
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is refilled from the service when there is no view yet, no title,
					// or only the no-track text.
					if ((trackTitleView == null) || (trackTitle == null) || trackTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int msec = audioService.getCurrentPosition();
					String timeString;
					if (msec != -1) {
						seekBar.setProgress(msec);
						timeString = TimeFormatter.format(msec);
					}
					else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);

					final int duration = audioService.getDuration();
					// A duration of -1 is shown as 0:00.
					setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						// Starts the per-second position updates that progressUpdater keeps going
						// while playback lasts.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Seeks only for user drags and only while this playlist is playing; the time
				// label follows the drag in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
				return;
			}

			// No service, or the service plays another list: the seek bar is disabled and the
			// labels show zero times and the no-track title.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			showTimeLabel();

			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows either the play or the pause button.
	 */
	private void updatePlayButtons(boolean playing) {
		// The pause button shows only while playing this list; e.g. a service playing another
		// playlist leaves the play button visible here.
		final boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Receives the bound AudioService.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef; get() may return null, so later
			// steps check audioService before use.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateControls();

			if ((audioService != null) && isPlayingPlaylist() &&
				(audioService.getState() == AudioService.PlayerState.Paused)) {
				startBlinking();
			}

			// Check the current playlist
			if ((playlist != null) && (audioService != null)) {
				final Playlist currentList = audioService.getPlaylist();
				// A service with a non-empty list of the same playlist keeps its instance, which
				// replaces this one so both share position and state. A service with a different
				// non-empty list is left alone, and an empty or missing list is given this one.
				if ((currentList != null) && (currentList.size() != 0)) {
					if (playlist.isSamePlaylist(currentList)) {
						// Use the current playlist
						playlist = currentList;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// An explicit AutoPlayTrack from the launching intent takes precedence over a
				// pending start from the first track; both are consumed here.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Receives a bound cache service reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Selects the shared cache file and then merges this activity's own cache file into
			// it.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio461435_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The cache listener is dropped together with the binding.
			cacheListener = null;
		}
	};

	/**
	 * True for a non-null value that differs from lastBadHtml; a null value is never new.
	 */
	private boolean isNewHtml(String html) {
		return ((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * Returns true if the cached file exists.
	 */
	private boolean cachedFileExists(String fileName) {
		// False without a cache service or with a null or empty name; otherwise checks the file at
		// the path the cache service gives for that name.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Fills the track info dialog fields from the item and its stream information, or for an item
	 * that is not a live stream, from its file metadata.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		// For a live stream with info, the dialog gets a stream status text and no file tags. For
		// anything else, tags come from the info when present, or from TrackInfo2.empty().
		String shoutcast;
		TrackInfo2 tags = ((info != null) && !item.type.isLiveStream()) ? info : TrackInfo2.empty();
		// The comparison with TrackInfo2.empty() is by reference, so only that exact instance
		// counts as no info.
		if (item.type.isLiveStream() && (info != null) && (info != TrackInfo2.empty())) {
			final String separator = System.getProperty("line.separator");
			// E.g. a live item titled "Radio" with song title "Song" gives "Radio", two line
			// breaks, then "Song"; with no song title only "Radio" is shown.
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			// One line each for online or offline status (any non-zero status is online), current
			// and unique listeners, peak listeners, max listeners and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = tags.getSongTitle().length() > 0 ? tags.getSongTitle() : item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// From the file metadata; empty for a live stream, so these rows stay hidden then.
		trackInfoArtist = tags.artist;
		trackInfoAlbum = tags.album;
		trackInfoYear = tags.year;
		trackInfoDescription = item.description;
	}

	/**
	 * Shows the track info dialog once the information has been loaded.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clears the pending task before posting, and posts to the main handler so that dialog
		// changes never run on the loader's thread. The progress dialog 3 is removed before the
		// info dialog 2 is shown.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Populates the context menu for a track.
	 *
	 * @param menu The context menu.
	 * @param position The track index.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, final int position) {
		// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the track position, which onContextItemSelected reads back. The
		// ringtone entry also requires telephony.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles a playlist item selection.
	 */
	@Override
	public void onTrackClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio461435");
	}

	/**
	 * Responds to context menu selections.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position; menus without one (-1) are left to the superclass.
		final int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int itemValue = item.getGroupId();
		// Group 6 shows the progress dialog; its onPrepareDialog starts loading info for
		// pendingItem.
		if (itemValue == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		boolean trackPlay = false;
		Intent intent = null;
		switch (itemValue)
		{
		// The three sound groups share a chain: the write-settings grant first, then the storage
		// permission, then setAsSound.
		case 1:
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
				{
					requestStoragePermission(1, position);
				}
				else
				{
					requestWriteSettings(1, position);
				}
			}
			break;

		case 2:
			if (notificationAllowed)
			{
				if (canWriteSettings())
				{
					requestStoragePermission(2, position);
				}
				else
				{
					requestWriteSettings(2, position);
				}
			}
			break;

		case 3:
			if (alarmAllowed)
			{
				if (canWriteSettings())
				{
					requestStoragePermission(3, position);
				}
				else
				{
					requestWriteSettings(3, position);
				}
			}
			break;

		case 4:
			if (shareAllowed)
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						String announcement = buildTrackLabel(audioItem);

						if (announcement.length() == 0)
						{
							announcement = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, announcement);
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

				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;

		// Downloads a track and plays it afterwards: the PLAY intent is wrapped in a PendingIntent
		// that the cache service is handed when the download is requested, together with a
		// PendingIntent that reloads this playlist's file. Only downloadable tracks that are not
		// live streams qualify.
		case 11:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					final int requestId = IdGenerator.next();
					Playlist playlist = this.playlist;
					final String title = audioItem.title;
					intent = new Intent("com.TorteTro.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.TorteTro.extra.TRACK_INDEX", position);
					intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

					if (playlist != null)
					{
						intent.putExtra("com.TorteTro.extra.PLAYLIST_ID", playlist.id);
					}

					intent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX", Audio461435_PlaylistManager.getActionPrefix());

					if ((title != null) && !title.isEmpty())
					{
						intent.putExtra("com.TorteTro.extra.TITLE", title);
					}

					Intent loadIntent = Audio461435_PlaylistManager.createLoadIntent(this, "Audio461435_playlist.json");
					intent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					final PendingIntent autoPlay = PendingIntent.getService(this, requestId, intent, 0);
					if (autoPlay != null)
					{
						// With a held cache service reference the download is requested directly;
						// otherwise the same request goes to AudioCacheService as a DOWNLOAD
						// intent.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true, autoPlay);
						}
						else
						{
							Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", autoPlay);
							startService(downloadIntent);
						}
						trackPlay = true;
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Queues a download without automatic playback, through the held service or a DOWNLOAD
		// intent.
		case 12:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (cacheService == null)
					{
						intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
						startService(intent);
					}
					else
					{
						cacheService.queueDownload(audioItem.uri);
					}
				}
			}
			break;

		// Cancelling needs the held cache service; without one nothing happens.
		case 13:
			if ((playlist != null) && (cacheService != null))
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		// Both groups start the track and count as a play for analytics.
		case 14:
		case 15:
			playTrack(position);
			trackPlay = true;
			break;

		// Pause acts only when the position is the current track of the service's same playlist.
		case 16:
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case 17:
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		// For the current track of this playlist, playback restarts from 0 and the cached size is
		// reset; for other tracks only the cached size is reset, and only with a cache service.
		case 18:
			if ((audioService != null) && (playlist != null))
			{
				boolean handled = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setSize(playlist.getUri(position), 0);
					}
					handled = true;
				}
				else if (cacheService != null)
				{
					cacheService.setSize(playlist.getUri(position), 0);
					handled = true;
				}

				if (handled)
				{
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletes the cached copy, through the held service or a DELETE intent.
		case 19:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService == null) {
						intent = new Intent("com.TorteTro.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					else {
						cacheService.deleteFromCache(audioItem.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Groups that started playback are logged once here.
		if (trackPlay)
		{
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio461435");
		}

		return true;
	}

	/**
	 * Checks whether we can write settings.
	 */
	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install, so no check is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Requests permission to write settings from the OS.
	 *
	 * @param type The settings type.
	 * @param position The index of the audio item.
	 */
	private void requestWriteSettings(int type, int position) {
		// Records the pending request, then offers the system settings screen; its result returns
		// through onActivityResult with request code 50.
		pendingPermissionType = type;
		pendingPermissionItem = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Points the settings screen at this app's package.
					intent.setData(Uri.parse("package:com.TorteTro"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		});
	}

	private static boolean isStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Requests permission to write to external storage from the OS.
	 *
	 * @param type The request type.
	 * @param position The index of the audio item.
	 */
	private void requestStoragePermission(final int type, final int position) {
		// The request code passed to requestPermissions is the type (1 to 3), which
		// onRequestPermissionsResult maps back to the sound type.
		pendingPermissionType = type;
		pendingPermissionItem = position;

		final int permission = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio461435.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// Permission is already granted, so the sound is set immediately and the pending
			// request is cleared.
			switch (type) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Asks the ringtone service to set a track as a ringtone, notification or alarm sound.
	 *
	 * @param position The index of the audio item.
	 * @param type The sound type.
	 */
	private void setAsSound(int position, int type) {
		// Checks in order: external storage mounted, a playlist present, a valid item, not a live
		// stream, and telephony for ringtones; each failure shows its own toast.
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// The ringtone needs telephony.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// SetRingtoneService does the work, and its results come back as broadcasts to
		// SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Displays an alert dialog for obtaining permissions.
	 *
	 * @param message The permission message.
	 * @param okListener The button event listener.
	 * @param cancelListener The cancel event listener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share okListener, which tells them apart by the which argument; dismissing
		// the dialog calls cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Takes over the service's matching playlist state and hands the new playlist
	 * to the audio service.
	 */
	private void applyPlaylistSetup(Playlist list) {
		// A service list that is not equal to the playlist field and is a different playlist
		// leaves the service untouched. A matching one has its current track carried over into the
		// new list, and a service with no list simply receives the new one.
		if ((audioService != null) && (list != null)) {
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.logState();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(list)) {
						return;
					}

					// If the service's index is -1 or no longer points at the playing item, the
					// item is looked up in the new list by identity and then by URI; e.g. a
					// playing track now fourth in the list yields index 3.
					int index = serviceList.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						final AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = list.indexOf(current);
							if (index == -1) {
								index = list.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state so that saved state and row
				// indicators match it.
				list.playerState = audioService.getState();
			}

			audioService.setPlaylist(list);
			audioService.startPosition = 0;
		}
	}

	/**
	 * E.g. title "Song", artist "Band", album "Live" gives "Song (Band, Live)"; a remote item gets
	 * a space and its URI appended, and an item without a title uses its URI alone. The result is
	 * wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String announcement = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			announcement = item.title;

			boolean hasArtist = ((item.artist != null) && (item.artist.length() > 0));
			boolean hasAlbum = ((item.album != null) && (item.album.length() > 0));
			boolean hasYear = ((item.year != null) && (item.year.length() > 0));

			if (hasArtist || hasAlbum || hasYear) {
				announcement += " (";

				if (hasArtist) {
					announcement += item.artist;

					if (hasAlbum) {
						announcement += ", " + item.album;
					}

					if (hasYear) {
						announcement += ", " + item.year;
					}
				}
				else if (hasAlbum) {
					announcement += item.album;

					if (hasYear) {
						announcement += ", " + item.year;
					}
				}
				else if (hasYear) {
					announcement += item.year;
			   }

				announcement += ")";
			}

			if (item.isRemote()) {
				if (announcement.length() > 0) {
					announcement += " ";
				}
				announcement += item.uri;
			}
		}
		else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
			announcement = item.uri;
		}

		announcement = getString(R.string.listening_to, announcement);

		return announcement;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio461435_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * The share action is forced onto the toolbar or removed. The refresh action exists only when
	 * refreshNeeded, and a spin that was deferred starts once the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuAllowed) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefresh();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the current shuffle and repeat modes in the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Marks the radio items for the stored shuffle and repeat modes each time the menu opens.
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu mode = subMenuItem.getSubMenu();
			if (mode != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = mode.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu mode = subMenuItem.getSubMenu();
			if (mode != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (repeatMode) {
				case ONE_TRACK: id = R.id.repeat_mode_single; break;
				case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				default: break;
				}

				MenuItem item = mode.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles options menu selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each case sets handled; unhandled selections fall through to the superclass.
		boolean handled;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// The scroll position is saved first, because refreshList restores it once the expanded
		// list arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio461435");
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		// The text comes from the service's now-playing text when it has a track, adding the URI
		// for remote items; otherwise from the playlist's current item; otherwise from the app
		// name.
		case R.id.share: {
			String announcement = "";
			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();

				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					announcement = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();

	            if ((currentItem != null) && currentItem.isRemote()) {
	            	if (announcement.length() > 0) {
	            		announcement += " ";
	            	}
	            	announcement += currentItem.uri;
	            }
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				announcement = buildTrackLabel(playlist.getCurrentItem());
			}

			if (announcement.length() == 0) {
				announcement = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, announcement);
			startActivity(intent);

			handled = true;
			break;
		}

		// Both shuffle choices report unhandled, so the superclass also receives the selection.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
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
	 * Request 50 returns from the write-settings screen: if writing is now allowed, the chain
	 * continues to the storage permission for the recorded track; otherwise the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) &&
					(pendingPermissionItem != -1)) {
					// Check the storage permission and
					// either request it or set the sound.
					requestStoragePermission(
						pendingPermissionType, pendingPermissionItem);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Codes 1 to 3 set the matching sound type when the first result is granted; the pending
	 * request is cleared after any result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Dialog 2 holds the track info view, kept in trackInfoView for onPrepareDialog; dialog 3 is
	 * the indeterminate progress dialog shown while info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

        switch (id) {
		case 2: {
			View scrollView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			trackInfoView = scrollView;
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(scrollView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						trackInfoShowing = false;
					}
				})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						trackInfoShowing = false;
					}
				})
			.create();
			break;
		}

		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the loader and removes the dialog
						// so it is created fresh next time.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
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
	  * Dialog 2 fills each row from the track info fields and hides the heading, line and text of
	  * any empty row; dialog 3 starts the loader that suits pendingItem.
	  */
	 @Override
	 protected void onPrepareDialog(int id, Dialog dialog) {
	        super.onPrepareDialog(id, dialog);

	        switch (id) {
	        case 2: {
	        		TextView textView;

	        		if (trackInfoShowing && (trackInfoView != null)) {
	        			// Track info
		        	    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				        if (textView != null) {
				        	textView.setText(
				        		((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				        }

	        			// Artist
	        			View labelView = trackInfoView.findViewById(R.id.artist_heading);
				 	   	View lineView = trackInfoView.findViewById(R.id.artist_line);
				 	    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				 	    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				 	    	if (labelView != null) {
				 	    		labelView.setVisibility(View.VISIBLE);
				 	    	}
				 	    	if (lineView != null) {
				 	    		lineView.setVisibility(View.VISIBLE);
				 	    	}
				 	    	if (textView != null) {
				 	    		textView.setText(trackInfoArtist);
				 	    		textView.setVisibility(View.VISIBLE);
				 	    	}
				 	    }
				 	    else {
							if (labelView != null) {
								labelView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
				 	    }

				 	    // Album
	        			labelView = trackInfoView.findViewById(R.id.album_heading);
				 	   	lineView = trackInfoView.findViewById(R.id.album_line);
				 	    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				 	    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				 	    	if (labelView != null) {
				 	    		labelView.setVisibility(View.VISIBLE);
				 	    	}
				 	    	if (lineView != null) {
				 	    		lineView.setVisibility(View.VISIBLE);
				 	    	}
				 	    	if (textView != null) {
				 	    		textView.setText(trackInfoAlbum);
				 	    		textView.setVisibility(View.VISIBLE);
				 	    	}
				 	    }
				 	    else {
							if (labelView != null) {
								labelView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
				 	    }

				 	   // Year
	        			labelView = trackInfoView.findViewById(R.id.year_heading);
				 	   	lineView = trackInfoView.findViewById(R.id.year_line);
				 	    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				 	    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				 	    	if (labelView != null) {
				 	    		labelView.setVisibility(View.VISIBLE);
				 	    	}
				 	    	if (lineView != null) {
				 	    		lineView.setVisibility(View.VISIBLE);
				 	    	}
				 	    	if (textView != null) {
				 	    		textView.setText(trackInfoYear);
				 	    		textView.setVisibility(View.VISIBLE);
				 	    	}
				 	    }
				 	    else {
							if (labelView != null) {
								labelView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
				 	    }

				 	  // Shoutcast
	        			labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				 	   	lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				 	    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				 	    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				 	    	if (labelView != null) {
				 	    		labelView.setVisibility(View.VISIBLE);
				 	    	}
				 	    	if (lineView != null) {
				 	    		lineView.setVisibility(View.VISIBLE);
				 	    	}
				 	    	if (textView != null) {
				 	    		textView.setText(trackInfoShoutcast);
				 	    		textView.setVisibility(View.VISIBLE);
				 	    	}
				 	    }
				 	    else {
							if (labelView != null) {
								labelView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
				 	    }

				 	    // Description
	        			labelView = trackInfoView.findViewById(R.id.description_heading);
				 	   	lineView = trackInfoView.findViewById(R.id.description_line);
				 	    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				 	    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				 	    	if (labelView != null) {
				 	    		labelView.setVisibility(View.VISIBLE);
				 	    	}
				 	    	if (lineView != null) {
				 	    		lineView.setVisibility(View.VISIBLE);
				 	    	}
				 	    	if (textView != null) {
				 	    		textView.setText(trackInfoDescription);
				 	    		textView.setVisibility(View.VISIBLE);

					        	// Restore the saved scroll position
					        	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					        	// The scroll is posted so it runs after the dialog has laid out
					        	// its new text.
					        	if (scrollView != null) {
						        	scrollView.post(new Runnable() {
										@Override
										public void run() {
									        	scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
					        	}
							}
	        			}
	        			else {
							if (labelView != null) {
								labelView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
				 	    }
		        	}
	        		break;
	        }

	        case 3: {
	        		// Live streams go through TrackLoader unless isNewHtml rejects the URI, in
	        		// which case empty info is shown at once. Assets use AssetInfoTask, and other
	        		// items use StreamInfoTask. Without a pending item the progress dialog is
	        		// removed.
	        		final AudioItem item = pendingItem;
	        		if (item != null) {
		        		if (item.type.isLiveStream()) {
							if (isNewHtml(item.uri)) {
								pendingItem = item;
								TrackLoader liveTask = new TrackLoader(new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(TrackInfo2 info) {
										showTrackInfo(item, info);
									}
								});
								pendingTask = liveTask;
								liveTask.execute(new String[] { item.uri });
			                	break;
			                }

							showTrackInfo(item, TrackInfo2.empty());
							break;
						}

		        		pendingItem = item;
		        		TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(item, info);
							}
						};

						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							pendingTask = assetTask;
							try {
								String fileName = item.uri;
								// E.g. folder "Audio461435/playlist_25" and URI "a.mp3" open
								// "Audio461435/playlist_25/a.mp3"; an empty or null folder opens
								// the URI as is.
								String folder = (playlist != null) ? playlist.folder : "Audio461435/playlist_25";
								String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e) {
								// If the asset cannot be opened, the dialog still appears, with
								// empty info.
								e.printStackTrace();

		                		pendingTask = null;
		                		pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
								}
							}
							break;
						}

						StreamInfoTask streamTask = new StreamInfoTask(listener);
						pendingTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						break;
					}

					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
	                break;
	        }

	        default:
	        		break;
	        }
	    }

	    /**
	     * Creates a toast popup.
	     * @param message  The text to display.
	     */
	    private void showToast(String message)
	    {
	        // Reuses one Toast so quick successive messages replace each other rather than queue;
	        // null or empty messages are ignored.
	        if ((message != null) && (message.length() > 0))
	        {
		    	if (toast == null)
		    	{
		    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    	}

		    	if (toast != null)
		    	{
		    		toast.setText(message);
		    		toast.show();
		    	}
	        }
	    }

	    /**
	     * Returns the list of parent classes that can be navigated when the home menu
	     * item is selected.
	     *
	     * @return A list of parent classes.
	     */
	    @Override
	    public String[] getParentClassNamesArray()
	    {
	    	return getResources().getStringArray(R.array.activity_000_classes);
	    }

	    /**
	     * Checks whether the parent activity can be reached.
	     *
	     * @return True if the parent should be enabled, false otherwise.
	     */
	    @Override
	    protected boolean isParentReachable()
	    {
	    	// Delegates to the static themeHelper with the "material" theme name.
	    	return themeHelper.isReachable(this, "material");
	    }

		@Override
		public void onBackPressed() {
			super.onBackPressed();
		}

		/**
		 * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
		 * starts the spinner.
		 */
		private void startRefresh()
		{
			if (refreshMenuItem != null)
			{
				android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
				refreshSpinning = false;
			}
			else
			{
				refreshSpinning = true;
			}
		}

		private void stopRefresh()
		{
			if (refreshMenuItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}

			refreshSpinning = false;
		}

	/**
	 * Loads the list of tracks.
	 */
	private void loadPlaylist(long maxAge) {
		// maxAge is in milliseconds, e.g. 86400000 is one day; the manager answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		final Intent intent = new Intent(
			"com.TorteTro.Audio461435.PlaylistManager.action.LOAD",
			null, this, Audio461435_PlaylistManager.class);

		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME",
			"Audio461435_playlist.json");

		intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void playTrack(int position) {

		// The current index is set before the service gets the list, so the list it receives
		// already points at the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		// Nothing happens without an adapter item or a service; the play intent carries the track
		// index.
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			intent.putExtra("com.TorteTro.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes the next title update look it up again.
			trackTitleView = null;
			// An unbound service is bound with the same play intent, and onServiceConnected
			// updates the controls when the binding completes.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * Shows the playlist and starts any pending automatic playback.
	 */
	private void refreshList() {
	 	// Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 	// scroll position.
	 	if (recyclerView == null) {
            return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio461435));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Auto-play starts only if the service is stopped, or paused on another list, so
				// it never interrupts current playback of this list.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}

				// The explicit track request is consumed even when it was not played.
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}

				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Returns the activity's SharedPreferences.
	 */
	private SharedPreferences getPrefs() {
		// A named preference file holding the shuffle and repeat modes.
		return getSharedPreferences("com.TorteTro.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Gets a Playlist.RepeatMode from SharedPreferences.
	 *
	 * @return The repeat mode.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// Defaults to OFF; a stored name that is not a RepeatMode constant makes valueOf throw.
		return (prefs != null)
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Gets a Playlist.ShuffleMode from SharedPreferences.
	 *
	 * @return The shuffle mode.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null)
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Returns the current shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// The fallback chain runs only when loadShuffleMode returns null: this playlist's mode,
		// then the service's mode, then SEQUENTIAL.
		Playlist.ShuffleMode mode = loadShuffleMode();

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Returns the current repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private void restoreListPosition() {
		// Uses the activity's own preferences, not the file from getPrefs; the default index 0
		// scrolls to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int visibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(visibleIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible, together with
			// the playlist's player state and current index.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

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
	 * Shows the repeat mode on the repeat button.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// OFF uses the plain icon with the secondary tint, and ONE_TRACK uses the repeat-one icon
		// with the primary tint. ALL_TRACKS uses the plain icon and ends with the primary tint,
		// since the last filter applied wins.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			int newTint;

			switch (repeatMode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				newTint = secondaryTint;
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				newTint = primaryTint;
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				newTint = primaryTint;
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				return;
			}

			imageView.setColorFilter(newTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode of the service and the playlist and stores it.
	 *
	 * @param repeatMode The new repeat mode.
	 * @param mode The message to show, or null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String mode) {
		// Updates the service, then this playlist, then the icon, and persists the mode under
		// REPEAT_MODE; an empty or null message shows no toast.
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
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((mode != null) && (mode.length() > 0)) {
			showToast(mode);
		}
	}

	/**
	 * Shows the shuffle mode on the shuffle button.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL resets the icon with the secondary tint; SHUFFLE only changes the tint to
		// primary.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int newTint;

			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				newTint = secondaryTint;
				break;

			case SHUFFLE:
				newTint = primaryTint;
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				return;
			}

			button.setColorFilter(newTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the shuffle mode of the playlist and the service's playlist and stores it.
	 *
	 * @param shuffleMode The new shuffle mode.
	 * @param mode The message to show, or null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String mode) {
		// Choosing SHUFFLE reorders this list. The service's list is reshuffled only if its order
		// now differs from this list's, or if this activity has no list.
		if (playlist != null) {
		    playlist.shuffleMode = shuffleMode;
		    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
		        playlist.shuffle();
			}
		}

		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;

			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
				(playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((mode != null) && (mode.length() > 0)) {
			showToast(mode);
		}
	}

	/**
	 * Publishes the list through setCurrentPlaylist before starting the SAVE request to the
	 * manager.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.TorteTro.Audio461435.PlaylistManager.action.SAVE",
				null, this, Audio461435_PlaylistManager.class);

		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME",
				"Audio461435_playlist.json");

		Audio461435_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The empty expander placed in the manager's slot carries the id, modes and owner class; the
	 * resource arrays travel as extras. The manager answers with PLAYLIST_EXPANDED or ERROR, and
	 * either ends the spinner.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.TorteTro.Audio461435.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio461435_PlaylistManager.class);

		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio461435/playlist_25";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio461435_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio461435_track_files);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio461435_track_titles);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio461435_track_descriptions);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio461435_track_types);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461435_playlist.json");
		intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefresh();
	}

	/**
	 * Returns true if the audio service is playing this activity's playlist.
	 */
	private boolean isPlayingPlaylist() {
		// True only with a service and a playlist where the service's list is the same playlist.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Handles button clicks.
	 */
	@Override
	public void onClick(View view)
	{
		// Play hands this list to the service and starts at the playlist's current index, or 0
		// without a list; pause and stop go to the service as intents.
		if (view != null)
		{
			final int buttonId = view.getId();

			if (buttonId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.TorteTro.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio461435");
				}
			}
			else if (buttonId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (buttonId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (buttonId == R.id.prev)
			{
				// While this list is not playing, previous and next only move the current index
				// locally and redraw the rows.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (buttonId == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (buttonId == R.id.indicator_shuffle)
			{
				// Toggles between sequential and shuffle, with a toast for the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (buttonId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
				switch (repeatMode)
				{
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
			}
		}
	}

	/**
	 * Tints the player controls. A color of -1 takes the color from the toolbar theme.
	 */
	private void applyColors(int color) {
		// -1 means take the primary color from the toolbar theme; if there is no toolbar theme
		// primaryTint keeps its previous value. The secondary tint is then derived from the
		// primary through the theme.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryTint = color;
			}
		}
		else {
			primaryTint = color;
		}

		secondaryTint = primaryTint;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryTint);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryTint);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryTint);
		}
	}

    /**
     * Sets the player controls' colors when the toolbar swatch is ready.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    	// A background of -1 leaves the button bar color unchanged; the text color then tints the
    	// controls through applyColors.
    	if (backgroundColor != -1) {
    		toolbarColor = backgroundColor;
    		LinearLayout buttonBar = (LinearLayout) findViewById(R.id.music_controls);
    		if (buttonBar != null) {
        		buttonBar.setBackgroundColor(toolbarColor);
    		}
    	}

    	applyColors(textColor);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Inflates the control bar, wires the buttons and the list, restores the dialog and refresh
	 * state, then loads, expands or builds the playlist unless the manager is already busy with
	 * it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean showTrackInfoView;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio461435_activity_title);

		ViewStub buttonBarStub = (ViewStub) findViewById(R.id.music_controls);
		if (buttonBarStub != null) {
			buttonBarStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root's own id in place.
			buttonBarStub.setInflatedId(View.NO_ID);
			View button = buttonBarStub.inflate();
			if (button == null) {
				buttonBarStub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		if (savedInstanceState != null) {
			// A pending item means info was still loading at save time, which also counts as
			// showing the dialog.
			showTrackInfoView = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = showTrackInfoView;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showTrackInfoView = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			trackTitle = savedInstanceState.getString("StatusText");
			if (trackTitle != null) {
				setTrackTitle(trackTitle);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			showTrackInfoView = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file (max age
		// one day, or 0 if the info dialog is involved); a fixed playlist is built directly from
		// the resource arrays.
		if (!Audio461435_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio461435_track_types,
					R.array.Audio461435_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist((!trackInfoShowing && !showTrackInfoView) ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio461435/playlist_25";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
						R.array.Audio461435_track_files,
						R.array.Audio461435_track_titles,
						R.array.Audio461435_track_descriptions,
						R.array.Audio461435_track_types);
				trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();

				playlist = trackBuilder.build();

				refreshList();
			}
		}
		else {
			// While the manager is busy, a fresh start only works out whether the refresh action
			// is needed; the running request's broadcast delivers the list.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio461435_track_types,
						R.array.Audio461435_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio461435_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}

		this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the screen rotation at creation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Starts with theme colors until onToolbarSwatchReady supplies the toolbar's own.
		applyColors(-1);
	}

	/**
	 * The info dialog scroll offset is read from the view at save time, only while the dialog is
	 * showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		if (trackInfoShowing && (trackInfoView != null)) {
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

 		outState.putString("StatusText", trackTitle);
 	}

 	@Override
 	protected void onRestoreInstanceState(Bundle savedInstanceState) {
 		super.onRestoreInstanceState(savedInstanceState);
 	}

	/**
	 * Reloads or expands the playlist when returning to the activity.
	 */
	@Override
	protected void onRestart() {
		// On return, an expandable playlist is re-expanded if last expanded, or reloaded with a
		// one-day max age if last saved.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio461435_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A missing TelephonyManager counts as telephony; otherwise any phone type other than NONE
	 * does.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Binds the audio service with a START intent unless a binding exists or is pending, registers
	 * the three receivers, and refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

            Intent intent = new Intent("com.TorteTro.audio.action.START",
            		null, this, AudioService.class);
            intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.TorteTro.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.TorteTro.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.TorteTro.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.TorteTro.Audio461435.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.TorteTro.Audio461435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.TorteTro.Audio461435.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.TorteTro.Audio461435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.TorteTro.Audio461435.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateControls();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on each pause so that refreshList can restore it.
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Saves the playlist, unbinds the service and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio461435_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Resetting bindRequested lets the next onStart bind again.
		if (serviceBound) {
	 		unbindService(audioConnection);
	 		serviceBound = false;
	 		bindRequested = false;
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

		// Clear the views in case they don't exist when the activity restarts
		trackTitleView = null;
		seekBar = null;

		// Stops the spinner; onRestart decides whether to load or expand again.
		stopRefresh();
	}

	@Override
	public void onDestroy() {
		// Cancels any info loader and drops the service reference before destruction.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
}
