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

public class Audio461449 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabledFlag = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
	/**
	 * Holds the status bar color last passed to onToolbarSwatchReady, which is also painted as the
	 * music-controls background.
	 */
	private int toolbarColor;

	// Context menu group IDs
	private static final int MENUITEM_DOWNLOAD = 11;
	/**
	 * These values are the group id of each context-menu item, while the item id carries the track
	 * index. onContextItemSelected switches on the group id, so the values must stay distinct from
	 * one another. They need not differ from the PERMISSION codes, which live in a separate
	 * numbering.
	 */
	private static final int MENUITEM_QUEUE = 12;
	private static final int MENUITEM_CANCEL = 13;
	private static final int MENUITEM_PLAY_FROM_CACHE = 14;
	private static final int MENUITEM_PAUSE = 16;
	private static final int MENUITEM_STOP = 17;
	private static final int MENUITEM_CLEAR_CACHE = 18;
	private static final int MENUITEM_DELETE_FILE = 19;
	private static final int MENUITEM_TRACK_INFO = 6;
	private static final int MENUITEM_SET_RINGTONE = 1;
	private static final int MENUITEM_SET_NOTIFICATION = 2;
	private static final int MENUITEM_SET_ALARM = 3;
	private static final int MENUITEM_SHARE = 4;
	private static final int MENUITEM_PLAY = 15;

	/**
	 * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog. Id 3 is the
	 * indeterminate progress dialog shown while metadata loads, and id 2 shows the result.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Permission request codes
	private static final int PERMISSION_RINGTONE = 1;
	/**
	 * Each code serves as the request code for requestPermissions and as pendingRequestCode.
	 * requestSetAsSound and onRequestPermissionsResult map it back to a RingtoneManager type, for
	 * example PERMISSION_ALARM (3) to TYPE_ALARM.
	 */
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;

	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. It is compared with
	 * the no_track string to decide whether the title may be replaced, and it is saved across
	 * recreation.
	 */
	private String statusText;
	/**
	 * -1 until onCreate resolves it through AppInfo; the share actions use it to build the
	 * fallback "listening to" text.
	 */
	int appNameId = -1;

	// Saved instance state keys
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Unlike the other keys, this one stores the pending AudioItem as a Parcelable rather than a
	 * flag, and onCreate treats its presence as a pending fetch.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";

	// Private fields
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, this records which set-as-sound request waits on a
	 * permission answer, with -1 meaning none. Every outcome path (granted, denied, dialog
	 * cancelled, settings screen declined) resets both fields.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Replaced wholesale when a playlist-manager broadcast delivers a result. onServiceConnected
	 * also swaps in the service's own instance when both are the same playlist, so later edits
	 * affect both.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheApi cacheSyncItem;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Created once and reused, so a new message replaces the text of the visible toast instead of
	 * queueing another one.
	 */
	private Toast toast = null;
	/**
	 * Starting tint until applyColorTheme runs at the end of onCreate; secondaryColor is then
	 * derived from it.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	// Android
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * serviceBound is true only between onServiceConnected and an unbind or disconnect.
	 * bindRequested stops onStart and playTrack from issuing a second bindService while one is in
	 * flight. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Set and cleared by cacheConnection's callbacks.
	 */
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;

	// Services
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	// Private fields - alert dialogs
	volatile String lastBadHtml;
	/**
	 * The track-info dialog's content. showTrackInfo fills these fields, onPrepareDialog copies
	 * them into the views, and onSaveInstanceState/onCreate carry them across recreation so a
	 * reopened dialog shows the same data.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info was requested. It is set before showing the progress dialog, read by
	 * onPrepareDialog to start a loader, and cleared when showTrackInfo runs, the progress dialog
	 * is cancelled, or the activity is destroyed.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata loader. It is cancelled by the progress dialog's cancel listener and by
	 * onDestroy, and nulled by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Inflated in onCreateDialog for the info dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; onSaveInstanceState only
	 * reads the live scroll offset while it is set.
	 */
	boolean showingTrackInfo;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	// Private fields - player state
	private boolean titleVisible = false;
	/**
	 * Result of Playlist.isExpandable. When true, onStop saves the playlist file and onRestart
	 * reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a refresh animation is requested before the options menu exists;
	 * onCreateOptionsMenu then starts it once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it becomes true
	 * whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;

	// Private fields - player UI fields
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Created with the activity on the main thread, so the runnables posted to it from loader
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Requests playback of track 0 once both playlist and service are ready. onCreate sets it
	 * false; onServiceConnected and refreshList consume it only when no autoplay index is set.
	 */
	private boolean pendingRefresh;
	private int rotation = -1;
	private MenuItem refreshMenuItem;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
	 * onServiceConnected or refreshList first has both a playlist and a service consumes it and
	 * resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared on each onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Player binding. On connect it refreshes the controls, restarts the paused blink, and then
	 * settles which playlist object the service and activity share before any queued playback
	 * starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Save a reference to the local service
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateProgressUi();

			// Sync the player to the current playlist
			if (audioService != null && isCurrentPlaylistPlaying()) {
				// A service paused on this playlist gets the blinking time display back, since a
				// freshly created activity would otherwise show a steady time.
				final AudioService.PlayerState state = audioService.getState();
				if (state == AudioService.PlayerState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service adopts this playlist without playing, because auto-resume is
				// turned off and the start position is reset. A service holding a different
				// playlist is left alone and keeps its own.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// For the same playlist, the activity takes the service's instance so current
					// index and player state are shared, and the adapter is switched over too.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An autoplay index wins over pendingRefresh. Both are cleared here so a later
				// refreshList does not start playback a second time.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// Icons are refreshed after binding because getShuffleMode and getRepeatMode can fall
			// back to the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Save a reference to the local service
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// The shared cache file is selected first, so the merge moves this activity's own
			// cache entries into it and deletes the old file.
			cacheBound = true;

			// Select the cache and merge old items
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio461449_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSyncItem = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the current-time view between visible and invisible, producing the
			// paused blink. stopTitleBlink forces it back to visible.
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms through seekBar.postDelayed only while the service reports
	 * playing, so a pause or stop ends the loop. updateProgressUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getCurrentPosition();
					String currentText = null;
					// A position of -1 means the service has none; the text falls back to 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentText = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(currentTime);
						currentText = "0:00";
					}
					setCurrentTimeText(currentText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	// Syncs the cache states of the playlist items with the player state
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Back-reference to the activity that doInBackground and onPostExecute dereference, so it
		 * has to be assigned before execute.
		 */
		Audio461449 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs off the main thread and walks the playlist. It fixes each item's cache record
		 * against the files on disk and against what the player is doing. It returns a Boolean
		 * that is true when any record changed, so onPostExecute redraws the list.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			final Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// isFile below is false whenever cacheEnabled is false. Then every downloaded item
				// is marked not downloaded or reset to NONE.
				final boolean cacheEnabled = NetworkState.canUseCache();
				// Queued downloads are only resumed while NetworkState reports a connection.
				final boolean cacheDownloadEnabled = NetworkState.isConnected();

				if (activity.audioService != null) {
					// Player is synced to playlist
					final boolean matchingLists = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, its current item is replaced by
					// AudioItem.empty(), so the per-item match below is false for every row.
					final AudioItem serviceCurrentItem = matchingLists ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					// The cancelled check stops the loop early once onStop cancels the task.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String link = item.uri;
							final boolean match = item.isSameTrack(serviceCurrentItem);
							// Only items with a cache record get their file state checked. The
							// play-state update further down runs for every item that matches the
							// service's track.
							if (activity.audioCacheService.hasItem(link)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(link);
								// The downloaded flag and the DOWNLOADED state are reconciled both
								// ways. A flag without a file is cleared. A DOWNLOADED state
								// without the flag gets the flag back if the file exists, or drops
								// to NONE if it does not.
								if (cacheItem.downloaded) {
									boolean isFile = (cacheEnabled && activity.isCachedFile(cacheItem.fileName));
									if (!isFile) {
										// Downloaded file is gone
										activity.audioCacheService.setDownloaded(link, false);
										updated = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									// Verify downloaded file exists
									boolean isFile = (cacheEnabled && activity.isCachedFile(cacheItem.fileName));
									if (isFile) {
										activity.audioCacheService.setDownloaded(link, true);
									} else {
										activity.audioCacheService.setStatus(link, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// The status read here is the cacheItem's state field as fetched
								// above. A QUEUED, downloadable, non-live item is queued again
								// while connected.
								if (cacheDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else {
									// A record still marked PLAYING or STREAMING for a track the
									// service is not playing from this list is set to STOPPED. For
									// example, after the service switched playlists, the old row
									// stops showing as playing.
									final boolean synced = (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING);
									if (synced && (!matchingLists || !match)) {
										// Service not playing in this list
										activity.audioCacheService.setStatus(link, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The service's current track gets PLAYING, or STREAMING when the
							// service is streaming, or PAUSED. Any other player state skips the
							// write through continue and leaves the status as it was.
							if (matchingLists && match) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									newStatus = CacheItem.CacheState.PLAYING;
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									}
								} else if (activity.audioService.isPaused()) {
									newStatus = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.audioCacheService.setStatus(link, newStatus);
								updated = true;
							}
						}
					}
				} else {
					// Player is not synced to playlist
					final int count = activity.playlist.size();
					// Without a player, only the downloaded-file checks run; play states are left
					// untouched.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String link = item.uri;
							if (activity.audioCacheService.hasItem(link)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(link);
								if (cacheItem.downloaded) {
									boolean isFile = (cacheEnabled && activity.isCachedFile(cacheItem.fileName));
									if (!isFile) {
										// Downloaded file is gone
										activity.audioCacheService.setDownloaded(link, false);
										updated = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									// Check that downloaded file still exists
									boolean isFile = (cacheEnabled && activity.isCachedFile(cacheItem.fileName));

									if (isFile) {
										activity.audioCacheService.setDownloaded(link, true);
									} else {
										activity.audioCacheService.setStatus(link, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.audioCacheService;
			}
			return updated;
		}

		/**
		 * Runs on the main thread. The whole list is redrawn only when a record changed and the
		 * task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			final boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty. Otherwise it checks
	 * that the path given by getFilePath exists on disk.
	 */
	private boolean isCachedFile(final String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Private preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * getPreferences, which stores the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.TorteTro.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Looks the seek bar up again on every call because onStop nulls it. With the service on this
	 * playlist, it loads duration, position and title, starts ticking and wires seeking. Otherwise
	 * it resets every control to the idle no_track state.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced with the now-playing text only when no title view is
					// cached, nothing was set yet, or the placeholder is showing. This keeps an
					// error or metadata title from a broadcast in place; playTrack nulls
					// trackTitleView to force the update.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getCurrentPosition();
					final String currentText;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentText = TimeFormatter.format(currentTime);
					} else {
						currentTime = 0;
						seekBar.setProgress(currentTime);
						currentText = "0:00";
					}
					setCurrentTimeText(currentText);

					// A duration of -1 shows 0:00 as the total.
					final int totalTime = audioService.getDuration();
					final String totalText;
					if (totalTime != -1) {
						totalText = TimeFormatter.format(totalTime);
					} else {
						totalText = "0:00";
					}
					setTotalTimeText(totalText);

					// The ticking loop is started only while playing, and progressRunnable keeps
					// it going.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call. Only user drags seek, and only when the
				// service holds this playlist; otherwise just the time text follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							String time = TimeFormatter.format(progress);
							setCurrentTimeText(time);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				final boolean isPlaying = audioService.isPlaying();
				updatePlayPauseVisibility(isPlaying);

			} else {
				// The seek bar is disabled, so dragging cannot reach audioService while another
				// playlist or no service is active.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist by isSamePlaylist, whether it is playing,
	 * paused or stopped; false when either side is null.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * ringtoneType is one of the PERMISSION codes. It is stored with the track index before the
	 * storage-permission check so that the rationale dialog, onRequestPermissionsResult or
	 * onActivityResult can finish the request later.
	 */
	private void requestSetAsSound(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		// Setting a sound needs write access to external storage, which is checked at runtime.
		int writePermissionCheck = ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, a rationale dialog is shown first. OK re-requests using
			// pendingRequestCode, while Cancel or dismissal clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, final int buttonId) {
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission again
								ActivityCompat.requestPermissions(
									Audio461449.this, new String[]{
										android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});

			} else {
				// The request code is the ringtone type, so onRequestPermissionsResult can map it
				// back to a sound type.
				ActivityCompat.requestPermissions(this, new String[] {
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}

		} else {
			// Permission already granted: the request is acted on at once. For example,
			// PERMISSION_NOTIFICATION (2) calls setAsSound with TYPE_NOTIFICATION, and an unknown
			// code does nothing.
			switch (ringtoneType) {
				case PERMISSION_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// The pending pair is cleared here because nothing waits on a permission answer any
			// more.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio461449_activity_title);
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
	 * Lower-cases the activity type and appends a suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label string for error toasts. The initial resId is
	 * overwritten on every non-throwing path.
	 */
	private String getSoundTypeName(int soundType) {
		int resId = R.string.ringtone;
		switch (soundType) {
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
				// Only the three RingtoneManager types are accepted, so callers must never pass a
				// PERMISSION code here.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * statusText is updated even when the view cannot be found, so saved state and the placeholder
	 * comparisons always see the latest title.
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
	 * The view is looked up lazily and cached; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Cached the same way as the current-time view.
	 */
	private void setTotalTimeText(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Pause shows only when the caller says playing and the service holds this playlist. Play and
	 * pause are mutually exclusive: one is VISIBLE and the other GONE.
	 */
	private void updatePlayPauseVisibility(final boolean isPlaying) {
		boolean showPause = (isPlaying && isCurrentPlaylistPlaying());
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
	 * Forces the time view visible because the blinker may stop during its hidden phase. It does
	 * nothing when the time view has not been looked up yet.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the playlist cursor first, even if the adapter then has no item at that index. Adapter
	 * positions equal playlist indexes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// Playback only starts when the adapter has an item there and the service is bound.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem assetAudioItem = (adapter != null ? adapter.getItem(index) : null);

		if (assetAudioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// The play action goes through startService with the index extra, so playback is a
			// started command that outlives this binding.
			final String serviceName = audioService.getPlayAction();
			final Intent audioIntent = new Intent(serviceName, null, Audio461449.this, audioService.getClass());
			audioIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);

			startService(audioIntent);
			// Nulling the cached title view lets the next updateProgressUi replace the title with
			// the new now-playing text.
			trackTitleView = null;

			// Binds when not yet bound, so onServiceConnected refreshes the controls. Otherwise
			// the controls are refreshed right away.
			if (!serviceBound) {
				bindRequested = true;
				bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateProgressUi();
			}
		}
	}

	/**
	 * Reads the index saved by saveListPosition from the activity-private preferences, defaulting
	 * to the top (0).
	 */
	private void restoreListPosition() {
		// Restore list position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		// Get visible item position
		if (layoutManager != null) {
			// -1 means no row is fully visible, so 0 is stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			// Save list position
			final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The player state name and current track go into the same editor, so all
						// three values are written together by commit.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * loadRepeatMode yields the stored mode, or OFF when none is stored, whenever preferences
	 * exist. The playlist, service and OFF fallbacks below apply only when getSharedPreferences
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same resolution order as getRepeatMode, with SEQUENTIAL as the last default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		final SharedPreferences preferences = getAppPreferences();
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
		// name.
		return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		final SharedPreferences preferences = getAppPreferences();
		return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Choosing SHUFFLE reorders the activity's playlist. Choosing SEQUENTIAL only records the mode
	 * here without reordering. The mode is persisted, and a toast shows only for non-empty text;
	 * options-menu callers pass null to stay silent.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String text) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled only when hasSameOrder says it differs from the
				// freshly shuffled activity list, so a list that already matches is not
				// reshuffled.
				final boolean matchingLists = (playlist != null ? serviceList.hasSameOrder(playlist) : false);
				if (!matchingLists) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		// Save state
		final SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * The service gets the mode through its setter and the playlist through its field. The icon,
	 * preferences and optional toast follow, as in setShuffleMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		// Save state
		final SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		int iconResId;
		int colorId;
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SEQUENTIAL resets the plain shuffle drawable and tints it with secondaryColor.
			// SHUFFLE keeps the current drawable and tints it with primaryColor through the filter
			// after the switch.
			switch (mode) {
				case SEQUENTIAL:
					iconResId = R.drawable.ic_shuffle_black_24dp;
					button.setImageDrawable(getResources().getDrawable(iconResId));
					colorId = secondaryColor;
					break;
				case SHUFFLE:
					colorId = primaryColor;
					break;
				default:
					iconResId = R.drawable.ic_shuffle_black_24dp;
					colorId = secondaryColor;
					button.setImageDrawable(getResources().getDrawable(iconResId));
					button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		int iconResId;
		int colorId;
		final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
				case OFF:
					iconResId = R.drawable.ic_repeat_black_24dp;
					button.setImageDrawable(getResources().getDrawable(iconResId));
					colorId = secondaryColor;
					break;
				// ONE_TRACK swaps in the repeat-one drawable, while OFF and ALL_TRACKS use the
				// plain repeat drawable. Only OFF gets secondaryColor.
				case ONE_TRACK:
					iconResId = R.drawable.ic_repeat_one_black_24dp;
					button.setImageDrawable(getResources().getDrawable(iconResId));
					colorId = primaryColor;
					break;
				case ALL_TRACKS:
					iconResId = R.drawable.ic_repeat_black_24dp;
					button.setImageDrawable(getResources().getDrawable(iconResId));
					button.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					colorId = primaryColor;
					break;
				default:
					iconResId = R.drawable.ic_repeat_black_24dp;
					colorId = secondaryColor;
					button.setImageDrawable(getResources().getDrawable(iconResId));
					button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by buttonId. The cancel listener
	 * covers back-press or an outside tap, so every exit clears or continues the pending request.
	 */
	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener listener,
									  final DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Empty or null text shows nothing; otherwise the shared toast gets the new text.
	 */
	private void showToast(final String text) {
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
	 * True for a non-null value that differs from lastBadHtml, and false for null. onPrepareDialog
	 * uses it to choose between fetching stream metadata and showing empty info at once.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null && !(html.equals(lastBadHtml)));
	}

	/**
	 * Rebuilds the playlist from the four resource arrays through the manager service, which then
	 * saves it to the JSON file. The reply arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and
	 * both paths stop the refresh animation.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.TorteTro.Audio461449.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio461449_PlaylistManager.class);

		// Expand playlist
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The id is the same one onCreate uses for the directly built playlist, so both forms
		// compare as the same playlist.
		expander.id = "Audio461449/playlist_37";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist newPlaylist = expander.build();

		// The empty playlist is published through the static before startService, so the service
		// finds a target carrying the current modes and owner class.
		Audio461449_PlaylistManager.setCurrentPlaylist(newPlaylist);

		final int softCodedTitlesResId = R.array.Audio461449_track_titles;
		final int softCodedFilesResId = R.array.Audio461449_track_files;
		final int softCodedDescriptionsResId = R.array.Audio461449_track_descriptions;
		final int softCodedTypesResId = R.array.Audio461449_track_types;

		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID",
			softCodedFilesResId);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID",
			softCodedTitlesResId);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			softCodedDescriptionsResId);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			softCodedTypesResId);

		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME",
			"Audio461449_playlist.json");
		intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Started last; if the menu does not exist yet, it is deferred through progressWhenReady.
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis.
	 * PLAYLIST_LOADED delivers it, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.TorteTro.Audio461449.PlaylistManager.action.LOAD", null,
			Audio461449.this, Audio461449_PlaylistManager.class);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME",
			"Audio461449_playlist.json");
		intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	/**
	 * The adapter is created on first use and afterwards only given the new playlist, so scroll
	 * state and row views are kept.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_audio461449));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			// Queued playback runs only if the service is stopped, or paused on another playlist.
			// For example, a service playing another playlist keeps playing, and the queued index
			// is still dropped.
			if (autoPlayTrackIndex >= 0) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				pendingRefresh = false;
			} else if (pendingRefresh) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	private void savePlaylistFile() {
		final Intent intent = new Intent("com.TorteTro.Audio461449.PlaylistManager.action.SAVE", null,
			this, Audio461449_PlaylistManager.class);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461449_playlist.json");
		// The playlist is published through the static before startService so the manager saves
		// this instance.
		Audio461449_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * If the menu has not been created, the flag defers the animation until onCreateOptionsMenu
	 * finds the refresh item.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag too, so a menu created later does not start a stale animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	// Settings.System.canWrite is only needed on Android 6+
	private boolean canWriteSettings() {
		// Before Android 6 the permission is granted at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	// Asks the user to grant the permission to modify system settings
	private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
		// Records the request, then asks the user to open the system write-settings screen. OK
		// starts it for result code 50, and onActivityResult then checks the permission and
		// continues to requestSetAsSound.
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		final String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, final int buttonId) {
				switch (buttonId) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI takes the user straight to this app's entry.
						intent.setData(Uri.parse("package:com.TorteTro"));
						final int requestCode = 50;
						startActivityForResult(intent, requestCode);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean hasTelephony() {
		final TelephonyManager manager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Counts as telephony when no TelephonyManager is available or the phone type is anything
		// but NONE. Only a device reporting PHONE_TYPE_NONE hides the ringtone action.
		return (manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/** Checks if external storage is available for read and write */
	private static boolean isExternalStorageMounted() {
		// A read-only mount reports a different state, so it counts as unavailable.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Builds share text as the title, then the non-empty album, artist and year in brackets, then
	 * the URI for remote items, wrapped in the listening_to format. For example, title "Rain" with
	 * only artist "Sky" gives "Rain (Sky)". An item without a title falls back to its URI.
	 */
	private String describeItem(final AudioItem item) {
		String text = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				text = title;
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					final String itemUri = item.uri;
					text += itemUri;
				}
			} else {
				final String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The result always passes through the format string, even when no item details were
		// found.
		final String resultText = getString(R.string.listening_to, text);
		return resultText;
	}

	// Hands the new playlist to the player, keeping its current track
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// At both call sites, playlist already refers to newPlaylist, so the isEqualTo test
		// compares the service's list with the new one. A service without a playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playing a different playlist is left untouched, and the method
					// returns before setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The index is recomputed when the service list has no current index or its
					// current item is not what the service is actually playing.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							// Lookup by item first and then by URI; a track missing from the new
							// list gives -1, and the new list's index is left as is.
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the new list reflects whether the service is
				// playing, paused or stopped.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// Broadcast listener for changes in player state
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service holds this playlist, so another playlist's
		 * playback never touches these controls.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {

				// Update UI
				String stateCode = intent
						.getStringExtra("com.TorteTro.extra.STATE");
				intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
				// A missing or unknown state extra makes valueOf throw.
				final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateCode);

				switch (state) {
					// Preparing already shows the pause button and resets the position, so the
					// controls look active before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						stopTitleBlink();
						// A stop blanks a track name but keeps the no_track placeholder.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// updateProgressUi reloads duration and restarts the one-second ticking loop.
					case Playing:
						updateProgressUi();
						updatePlayPauseVisibility(true);
						stopTitleBlink();
						break;

					case Paused:
						updatePlayPauseVisibility(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;

					default:
						break;
				}
				// The list is redrawn after each state change so row indicators match the player.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {

				// Update player UI with seek position
				if (seekBar != null) {
					// The time text and seek bar follow seeks made by the service itself.
					final int seekPosition =
						intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					final String timeString = TimeFormatter.format(seekPosition);
					setCurrentTimeText(timeString);
				}
			} else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder. A non-empty text arriving while the service
				// is stopped is blanked unless the placeholder is showing, matching the Stopped
				// case.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
				// Errors replace the title. Because statusText then holds the error,
				// updateProgressUi will not overwrite it while the title view stays cached.
				String error = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	// Broadcast listener for changes in the set-as-ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	// Broadcast listener for changes to cached audio files
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	// Broadcast listener for the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles replies from the playlist manager service that loadPlaylist, expandPlaylist and
		 * savePlaylistFile started.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.TorteTro.Audio461449.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, against the old playlist. It is true when
				// the service has no list or holds the same playlist.
				final boolean servicePlaylistMatches = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes are read before the swap because their fallback reads the current
				// playlist's fields; they are then copied onto the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist result = Audio461449_PlaylistManager.getCurrentPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back to the JSON file.
					savePlaylistFile();
					// A matching service receives the new object even when syncServicePlaylist
					// returned early.
					if (servicePlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateProgressUi();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}

			} else if ("com.TorteTro.Audio461449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved file was missing or older than the requested age, so the playlist is
				// rebuilt from resources.
				expandPlaylist();

			} else if ("com.TorteTro.Audio461449.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, without saving or a progress refresh. The
				// animation stops even when no playlist was delivered.
				final boolean servicePlaylistMatches = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist result = Audio461449_PlaylistManager.getCurrentPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (servicePlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();

			} else if ("com.TorteTro.Audio461449.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.TorteTro.Audio461449.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A status name that is not a PlaylistStatus constant makes valueOf throw. Only
				// ERROR_EXPANDING ends the refresh animation.
				String status = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
				if (status != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	/**
	 * A negative index, meaning no row, is ignored; otherwise the track plays and the play is
	 * logged.
	 */
	@Override
	public final void onTrackClick(int idx) {
		if (idx < 0) {
			return;
		}
		playTrack(idx);

		// Analytics - Play track
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio461449");
	}

	/**
	 * May be called from a loader callback, so only field resets happen here and the dialog work
	 * is posted to the main-thread handler. Clearing trackInfoTask first keeps the progress
	 * dialog's cancel listener from cancelling a finished task.
	 */
	void showTrackInfo(final AudioItem currentTrack,
							   final TrackInfo2 metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed, not dismissed, so the next request builds a
					// fresh one.
					Audio461449.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					String text = "";
					final String newLine = System.getProperty("line.separator");
					// A non-live track with metadata uses it. A live stream, or a track whose
					// metadata is null, uses empty tags for artist, album and year.
					final TrackInfo2 tags = (metadata != null && !currentTrack.type.isLiveStream()) ?
						metadata : TrackInfo2.empty();
					// This is a reference comparison, so only the object returned by
					// TrackInfo2.empty() counts as no metadata. getSongTitle must not return null.
					// Only a live stream gets the status text.
					if (currentTrack.type.isLiveStream() && metadata != null &&
							metadata != TrackInfo2.empty()) {
						// For example, stream title "Radio" with song "Song" gives "Radio", a
						// blank line, then "Song"; an empty song title leaves just "Radio".
						String altTitle = metadata.getSongTitle();
						if (altTitle.length() > 0) {
							trackInfoTitle = currentTrack.title + newLine + newLine + altTitle;
						} else {
							trackInfoTitle = currentTrack.title;
						}
						// A non-zero status reads as online.
						String status = getString(metadata.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline);
						String ratio = getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners);
						String peakListeners = getString(
							R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxListeners = getString(
							R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrate = getString(
							R.string.metadata_bitrate, metadata.bitrate);
						// The five stream lines are joined with the platform line separator into
						// the Shoutcast section.
						text = status + newLine + ratio + newLine + peakListeners +
							newLine + maxListeners + newLine +
							bitrate;
					} else {
						// A non-empty song title from the tags wins over the playlist title.
						trackInfoTitle = tags.getSongTitle().length() > 0 ?
							tags.getSongTitle() : currentTrack.title;
					}
					trackInfoShoutcast = text;
					// Artist, album and year come from a file's metadata; for a live stream they
					// are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = tags.artist;
					trackInfoAlbum = tags.album;
					trackInfoYear = tags.year;
					trackInfoDescription = currentTrack.description;
					// Scroll is reset to the top so a new track's info is not shown at the
					// previous offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewBadHtml(currentTrack.uri);
				}
			});
		}
	}

	/**
	 * The track index becomes each item's id and the action becomes its group id, which
	 * onContextItemSelected reads back. Invalid indexes add nothing.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int id) {
		if (playlist != null && (playlist.isValidIndex(id))) {
			final AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENUITEM_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The local name shadows the field and adds the telephony check, so the ringtone
			// action is hidden on devices without a phone.
			final boolean ringtoneEnabled =
					(this.ringtoneEnabled && hasTelephony());
			if (ringtoneEnabled) {
				menu.add(MENUITEM_SET_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENUITEM_SET_NOTIFICATION, id, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENUITEM_SET_ALARM, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENUITEM_SHARE, id, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
	 * Prev and next go to the service only when it holds this playlist; otherwise they just move
	 * the cursor and redraw without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					final String serviceName = audioService.getPlayAction();
					final Intent intent = new Intent(
						serviceName, null, Audio461449.this, audioService.getClass());
					int currentTrackIndex = 0;
					if (playlist != null) {
						currentTrackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.TorteTro.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
					startService(intent);

					// Analytics - Play audio
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio461449");
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					final String serviceName = audioService.getPauseAction();
					final Intent intent = new Intent(
						serviceName, null, Audio461449.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final String serviceName = audioService.getStopAction();
					final Intent intent = new Intent(
						serviceName, null, Audio461449.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					final String serviceName = audioService.getPreviousAction();
					final Intent intent = new Intent(
						serviceName, null, Audio461449.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						final Toast noPlaylistToast = Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG);
						noPlaylistToast.show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					final String serviceName = audioService.getNextAction();
					final Intent intent = new Intent(
						serviceName, null, Audio461449.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						final Toast noPlaylistToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						noPlaylistToast.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes and shows a toast for the new state.
				final Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				final Playlist.RepeatMode mode = getRepeatMode();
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

	/**
	 * The item id is the track index, and -1 goes straight to super. The group id picks the
	 * action. Every handled group returns true, even when its guard skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int type = item.getGroupId();
			switch (type) {
				case MENUITEM_SET_RINGTONE:
					if (ringtoneEnabled) {
						// The write-settings permission is checked before storage, so a
						// set-as-sound request can pass through two permission prompts before
						// setAsSound runs.
						if (!canWriteSettings()) {
							requestWriteSettings(PERMISSION_RINGTONE, trackIndex);
						} else {
							requestSetAsSound(PERMISSION_RINGTONE, trackIndex);
						}
					}
					break;

				case MENUITEM_SET_NOTIFICATION:
					if (notificationEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettings(PERMISSION_NOTIFICATION, trackIndex);
						} else {
							requestSetAsSound(PERMISSION_NOTIFICATION, trackIndex);
						}
					}
					break;

				case MENUITEM_SET_ALARM:
					if (alarmEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettings(PERMISSION_ALARM, trackIndex);
						} else {
							requestSetAsSound(PERMISSION_ALARM, trackIndex);
						}
					}
					break;

				// Downloads are only offered for downloadable, non-live tracks.
				case MENUITEM_DOWNLOAD:
					if (playlist != null) {
						final AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {

							// Unique request code for the play request
							final int requestCode = IdGenerator.next();

							// Intent that plays the track once the download is completed
							final Playlist pendingPlaylist = playlist;
							// The pending play intent carries the index, playlist id, manager
							// prefix and title, so AudioService can find and play the track once
							// the download finishes.
							final String pendingTitle = track.title;
							final Intent useIntent = new Intent("com.TorteTro.audio.action.PLAY", null, Audio461449.this, AudioService.class);

							useIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
							useIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
							if (pendingPlaylist != null) {
								useIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", pendingPlaylist.id);
							}
							useIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX", Audio461449_PlaylistManager.getActionPrefix());
							if (pendingTitle != null && !pendingTitle.isEmpty()) {
								useIntent.putExtra("com.TorteTro.extra.TITLE", pendingTitle);
							}

							// A nested pending load intent lets the playlist be reloaded from its
							// JSON file. Fresh IdGenerator request codes keep these PendingIntents
							// from being reused for other tracks.
							final Intent loadIntent = Audio461449_PlaylistManager.createLoadIntent(this,
									"Audio461449_playlist.json");
							useIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							final PendingIntent pendingIntent = PendingIntent.getService(
									this, requestCode, useIntent, 0);

							if (pendingIntent != null) {
								// Start the download
								if (audioCacheService != null) {
									// With the cache bound, the download is started directly.
									// Otherwise a DOWNLOAD command with autoplay goes to the cache
									// service.
									audioCacheService.download(track.uri, false, true, pendingIntent);
								} else {
									final Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
																			 null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio461449");

							} else {
								// Failed to start service
								final Toast errorToast = Toast.makeText(
									this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
								errorToast.show();
							}
						}
					}
					break;

				case MENUITEM_QUEUE:
					if (playlist != null) {
						final AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Queueing uses the same bound or unbound split, with autoplay off.
							if (audioCacheService == null) {
								final Intent intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
																 null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.TorteTro.extra.FROM_URI", track.uri);
								intent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.queueDownload(track.uri);
							}
						}
					}
					break;

				case MENUITEM_CANCEL:
					// Cancelling needs the bound cache service; otherwise nothing happens.
					if (playlist != null && audioCacheService != null) {
						final AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;

				case MENUITEM_PLAY_FROM_CACHE:
				case MENUITEM_PLAY:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio461449");
					break;

				case MENUITEM_PAUSE:
					if (audioService != null && playlist != null) {
						final Playlist servicePlaylist = audioService.getPlaylist();
						final boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
						// Pause and stop act only when this row is the current track of the
						// playlist the service holds.
						if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							final String serviceName = audioService.getPauseAction();
							final Intent intent = new Intent(serviceName, null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case MENUITEM_STOP:
					if (audioService != null && playlist != null) {
						final Playlist servicePlaylist = audioService.getPlaylist();
						final boolean matchingLists = playlist.isSamePlaylist(servicePlaylist);
						if (matchingLists && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							final String serviceName = audioService.getStopAction();
							final Intent intent = new Intent(serviceName, null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case MENUITEM_CLEAR_CACHE:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						final Playlist servicePlaylist = audioService.getPlaylist();
						final boolean matchingLists = playlist.isSamePlaylist(servicePlaylist);
						// For the current track, playback is first sent back to position 0, then
						// setSize(uri, 0) is recorded. Other tracks only get setSize, and only
						// while the cache is bound.
						if (matchingLists && playlist.isCurrentIndex(trackIndex)) {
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
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case MENUITEM_DELETE_FILE:
					if (playlist != null) {
						final AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							// Deleting works bound or unbound, through a DELETE command with the
							// track URI.
							if (audioCacheService == null) {
								final Intent intent = new Intent("com.TorteTro.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.TorteTro.extra.FROM_URI", track.uri);
								startService(intent);
							} else {
								audioCacheService.deleteFromCache(track.uri);
							}
						}
					}
					break;

				case MENUITEM_TRACK_INFO:
					if (playlist != null) {
						final AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							// The track is stored before showDialog because onPrepareDialog reads
							// pendingTrackItem to start the loader.
							pendingTrackItem = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case MENUITEM_SHARE:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								// describeItem returns the formatted listening_to text. The
								// app-name fallback applies when that text is empty.
								String text = describeItem(track);
								if (text.length() == 0) {
									final String appName = AppInfo.getAppName(this, appNameId);
									text = getString(R.string.listening_to, appName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);

							} else {
								final Toast noTrackToast = Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								noTrackToast.show();
							}
						} else {
							final Toast noPlaylistToast = Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG);
							noPlaylistToast.show();
						}
						if (intent != null) {
							startActivity(intent);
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
	 * Sets up the controls and list, restores the track-info and menu state, then obtains the
	 * playlist. The playlist is either requested from the manager service, built directly, or
	 * awaited from a manager request already in progress.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio461449_activity_title);
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			final View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(Audio461449.this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Audio461449.this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(Audio461449.this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(Audio461449.this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(Audio461449.this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(Audio461449.this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list is assumed to exist; a missing recycler view would fail here.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(Audio461449.this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the app name id has not been resolved. A non-default value set before onCreate
		// is kept.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// True when the info dialog was showing or a fetch was pending at save time. It also
		// forces a fresh load by passing a max age of 0.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			final Bundle bundle = savedInstanceState;
			trackInfoPending = bundle.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = bundle.getString(STATE_LAST_BAD_7_HTML);
			// A stored pending track means the info fetch has to restart, so it also counts as
			// pending.
			pendingTrackItem = bundle.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = bundle.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = bundle.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = bundle.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = bundle.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = bundle.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = bundle.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = bundle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			// Restoring the title through setTrackTitle brings back an error or placeholder text
			// across rotation.
			statusText = bundle.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = bundle.getBoolean(STATE_PROGRESS_WHEN_READY);
			needRefreshAction = bundle.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = bundle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}
		final Intent intent = getIntent();
		if (intent != null) {
			// Read once per creation; the connection callback or refreshList consumes it.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared so playback is never started by a flag carried from an earlier state.
		pendingRefresh = false;

		// When the manager is idle, an expandable playlist is requested from it and a fixed one is
		// built now. When it is busy, no second request is sent; the receivers registered in
		// onStart get the reply.
		if (!(Audio461449_PlaylistManager.isLoadingOrExpanding(this))) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio461449_track_types,
				R.array.Audio461449_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 1000*60*60*24 = 86,400,000 ms, which fits in an int.
				final long maxAgeMillis = 1000 * 60 * 60 * 24; // 24 hours
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? maxAgeMillis : 0);
			} else {
				// The directly built playlist uses the same id as expandPlaylist, so both forms
				// match isSamePlaylist.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio461449/playlist_37";
				final Playlist.PlaylistExpander tracks = expander.addTracks(this,
					R.array.Audio461449_track_files,
					R.array.Audio461449_track_titles,
					R.array.Audio461449_track_descriptions,
					R.array.Audio461449_track_types);
				tracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}

		} else {
			// After recreation these flags came from the bundle; a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio461449_track_types,
					R.array.Audio461449_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress keeps the spinner running across recreation.
			if (Audio461449_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The display rotation is recorded at creation.
			rotation = display.getRotation();
		}

		// -1 asks applyColorTheme to take the primary color from the toolbar theme.
		applyColorTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The list position is saved on every pause, so returning to the screen restores it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Maps the request code back to a sound type and acts only if the first result is granted. The
	 * pending pair is cleared for every code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, then for
	 * ringtones a phone. Each failure shows its own toast. Success hands the track, folder and
	 * type to SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						String soundTypeName = getSoundTypeName(type);
						final String error = getString(
								R.string.unable_to_set_live_stream, soundTypeName);
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						final Intent intent =
							new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// getSoundTypeName throws for types other than the three RingtoneManager ones, so only
			// those may reach this path.
			String soundTypeName = getSoundTypeName(type);
			final String error = getString(
					R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Share is pinned as an action with its icon. Refresh is kept only for expandable
		// playlists, and a deferred animation starts once its item exists.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Handled items return true; otherwise super decides. Repeat items count as handled only with
	 * a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			// Always shows the no_current_track toast.
			case R.id.goto_current_track:
				handled = true;
				final Toast noTrackToast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				noTrackToast.show();
				break;

			case R.id.refresh:
				handled = true;
				// The position is saved before expanding so refreshList can scroll back to it.
				saveListPosition();
				expandPlaylist();

				// Analytics - Refresh playlist
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio461449");
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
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

			// Builds share text from the service's now-playing text, skipping the placeholder, and
			// appends the URI for remote items. Without a track it describes the playlist's
			// current item. Empty text falls back to the app name.
			case R.id.share:
				handled = true;
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					final String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0) {
						final String nothingPlaying = getString(R.string.no_track);
						if (!(track.equals(nothingPlaying))) {
							text = getString(R.string.listening_to, track);
						}
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						final AudioItem audioItem = playlist.getCurrentItem();
						text = describeItem(audioItem);
					}
				}
				if (text.length() == 0) {
					final String appName = AppInfo.getAppName(this, appNameId);
					text = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;

			// handled stays false for the shuffle items, so super also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				handled = true;
				if (audioService != null) {
					final String serviceName = audioService.getStopAction();
					final Intent stopIntent = new Intent(serviceName, null, Audio461449.this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Before each display, checks the radio item that matches the current shuffle and repeat
	 * modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final int shuffleResId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem changedItem = subMenu.findItem(shuffleResId);
				if (changedItem != null) {
					changedItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatResId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatResId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem changedItem = subMenu.findItem(repeatResId);
				if (changedItem != null) {
					changedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable playlists are refreshed on restart. EXPANDED status re-expands from
	 * resources, SAVED reloads the file with a 24-hour age limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio461449_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long maxAgeMillis = 1000 * 60 * 60 * 24; // 24 hours
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	/**
	 * Marks that the framework is retaining state for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending track is stored only when present, and onCreate treats its presence as a
		// fetch to restart.
		if (pendingTrackItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read live from the open dialog; otherwise the last stored value is
		// not written.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_PROGRESS_WHEN_READY, progressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Layout used for this activity's content.
	 */
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * The parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		return classes;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * 50 is the request code from requestWriteSettings. A declined permission drops the request; a
	 * granted one continues to the storage check with the stored values.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			} else {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSetAsSound(pendingRequestCode, pendingTrackIndex);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Passes the "material" argument as given to the shared helper.
	 */
	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		// The binding was already released in onStop, so only the reference is dropped.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Binds with a START action and registers each receiver once, guarded by null checks, until
	 * onStop unregisters it. The final updateProgressUi shows idle controls until the connection
	 * arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
			filter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
			filter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
			filter.addAction("com.TorteTro.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.TorteTro.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.TorteTro.Audio461449.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.TorteTro.Audio461449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.TorteTro.Audio461449.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.TorteTro.Audio461449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.TorteTro.Audio461449.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateProgressUi();
	}

	/**
	 * Managed dialogs are created once and cached, so onPrepareDialog refills content on every
	 * showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				// A new view is inflated per creation and kept in trackInfoView for
				// onPrepareDialog and onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int id) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;

			// Cancelling the progress dialog cancels the running loader and removes the dialog, so
			// a later request starts fresh.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							Audio461449.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For the info dialog, each section (artist, album, year, Shoutcast, description) is shown
	 * with its text only when non-empty, and hidden with its heading and line otherwise. For the
	 * progress dialog, it starts the loader suited to the pending track.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog preparedDialog) {
		super.onPrepareDialog(id, preparedDialog);
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					boolean visibility;

					// Set or clear title
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String text = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text = trackInfoTitle;
						}
						titleView.setText(text);
					}

					// Set or clear artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// An empty or null value hides the heading, divider and text together, so no
					// empty section shows.
					visibility = (trackInfoArtist != null && trackInfoArtist.length() > 0);
					if (visibility) {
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

					// Set or clear album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					visibility = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
					if (visibility) {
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

					// Set or clear year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					visibility = (trackInfoYear != null && trackInfoYear.length() > 0);
					if (visibility) {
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

					// Set or clear Shoutcast info
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					// Live-stream details only appear when showTrackInfo built stream text for the
					// item.
					visibility = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
					if (visibility) {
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

					// Set or clear description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					visibility = (trackInfoDescription != null && trackInfoDescription.length() > 0);
					if (visibility) {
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
								// The scroll is posted so it runs after layout has given the view
								// its height; restoring only happens when a description is shown.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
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

			// Reads the track stored by onContextItemSelected or restored in onCreate. With none,
			// the progress dialog is removed on the next main-loop turn.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem currentTrack = pendingTrackItem;
				if (currentTrack != null) {
					// Live streams load metadata through TrackLoader when isNewBadHtml allows it.
					// Otherwise empty info is shown at once.
					if (currentTrack.type.isLiveStream()) {
						// Get stream metadata
						if (isNewBadHtml(currentTrack.uri)) {
							pendingTrackItem = currentTrack;
							final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								@Override
								public final void onTrackInfo(TrackInfo2 info) {
									showTrackInfo(currentTrack, info);
								}
								// A failed stream load shows the dialog with empty metadata.
								public final void onTrackLoadFailed(Throwable t) {
									showTrackInfo(currentTrack, TrackInfo2.empty());
								}
							};
							final TrackLoader loader = new TrackLoader(listener);
							trackInfoTask = loader;
							loader.execute(currentTrack.uri);
						} else {
							showTrackInfo(currentTrack, TrackInfo2.empty());
						}

					} else {
						pendingTrackItem = currentTrack;
						final TrackInfoTask.Listener listener =
						new TrackInfoTask.Listener() {
							@Override
							public final void onTrackInfo(TrackInfo2 metadata) {
								showTrackInfo(currentTrack, metadata);
							}
							public final void onMetadataFailed(AudioItem item, Throwable t) {
								showTrackInfo(currentTrack, null);
							}
						};
						// Assets are read through an AssetFileDescriptor; other tracks are read
						// from their URI by StreamInfoTask.
						if (currentTrack.isAsset()) {
							final AssetInfoTask future =
								new AssetInfoTask(listener);
							trackInfoTask = future;
							try {
								// For example, folder "sounds" and uri "rain.mp3" give
								// "sounds/rain.mp3". A null or empty folder gives "rain.mp3".
								// While playlist loads, its key gives the folder.
								final String uri = currentTrack.uri;
								final String folder = (playlist != null) ? playlist.folder : "Audio461449/playlist_37";
								final String assetFile = (folder != null && !"".equals(folder)) ?
									folder + "/" + uri : uri;
								// openFd throws IOException when the asset is missing. The catch
								// clears the task state and still posts an info dialog with null
								// metadata.
								final AssetFileDescriptor descriptor = getAssets().openFd(assetFile);
								future.execute(descriptor);
							} catch (final IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(currentTrack, null);
										}
									});
								}
							}
						} else {
							final StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(currentTrack.uri);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache sync, unbinds and unregisters, and nulls cached views so the next updateProgressUi
	 * looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!(Audio461449_PlaylistManager.isSavingOrExpanding(this))) {
				savePlaylistFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The seek bar and title view are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The status bar color paints the music controls. The unqualified toolbarColor passed on is
	 * the parameter, not the field.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
		if (statusBarColor != -1) {
			this.toolbarColor = statusBarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColorTheme(toolbarColor);
	}

	/**
	 * -1 resolves the primary color from the toolbar theme and keeps the current value when the
	 * theme is not found. secondaryColor is derived from primary through the theme, or equals
	 * primary. Transport buttons and times get primary, while shuffle and repeat get secondary.
	 */
	private void applyColorTheme(final int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));

				this.primaryColor = primaryColor;
			}
		} else {
			this.primaryColor = color;
		}
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}

		final ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(primaryColor);
		}
		final ImageView previousImage = (ImageView) findViewById(R.id.prev);
		if (previousImage != null) {
			previousImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// updateShuffleIcon and updateRepeatIcon re-tint these two per mode later.
		final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(primaryColor);
		}
	}
}
