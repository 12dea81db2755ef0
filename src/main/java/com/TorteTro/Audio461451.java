/*
 * Runs a playlist screen for audio tracks. It binds to a playback service that plays the tracks
 * and keeps the screen's seek bar, time texts, title and buttons in step with it. The playlist is
 * either built straight from resource arrays or loaded and expanded by a playlist manager service,
 * which answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist.
 * Playback changes reach the screen through AudioServiceReceiver, which ignores them unless the
 * service is playing this screen's playlist. onCreate builds the views and starts loading, onStart
 * binds and registers receivers, and onStop saves, unbinds and unregisters in that order. Shuffle
 * and repeat choices are stored in shared preferences, and these stored values take precedence
 * over the modes carried by the playlist or the service.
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
 * Acts as click listener for the transport buttons and as row-tap and context-menu listener for
 * PlaylistAdapter. Playback commands go to the service as started-service intents, while the bound
 * reference is used for queries and direct setters.
 */
public class Audio461451 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private static boolean firstLaunch = true;
	private SeekBar seekBar;
	/**
	 * Mirrors the last text passed to setTrackTitle, even when the view was missing. It is saved
	 * across recreation, and comparing it with the no_track string decides whether a new title may
	 * overwrite what is shown.
	 */
	private String statusText;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * -1 means not yet looked up; onCreate fills it once from AppInfo, and the share actions use
	 * it to name the app when no track text is available.
	 */
	int appNameId = -1;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a live stream's uri by hasChangedHtml: when they match, the track info
	 * dialog shows empty info instead of starting a network load. It is carried through saved
	 * instance state.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	/**
	 * Exists only while needRefreshAction is true and the options menu has been built;
	 * showRefreshAction and hideRefreshAction expand or collapse its action view to show loading.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show loading made before refreshMenuItem existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean progressPending;
	/**
	 * True when the playlist is expandable, so the refresh item is kept in the options menu;
	 * otherwise the item is removed.
	 */
	private boolean needRefreshAction;
	private boolean shareActionEnabled = true;
	/**
	 * True while the track info dialog (id 2) is open. Its buttons and cancel clear it,
	 * onPrepareDialog fills the dialog only when it is set, and onCreate uses it to load the
	 * playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType audioPrefs = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder tints used until applyThemeColors replaces primaryColor and accentColor with the
	 * theme's colours.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * Intent extra holding a track index to start as soon as both the service and the playlist are
	 * available; -1 when absent.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	/**
	 * Key in getPrefs() holding the ShuffleMode constant name; the repeat key below holds a
	 * RepeatMode name. Both are read with Enum.valueOf, so a stored name that is not a constant
	 * throws.
	 */
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

	private Playlist playlist;
	/**
	 * serviceBound is set by the connection callback. bindPending stops onStart from issuing a
	 * second bindService while one is in flight. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioCacheApi cachedInfoTask;
	private boolean cacheServiceBound;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Phase of the blink: the blinker shows the time text when this is true and hides it when
	 * false, then flips it.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Index from the launching intent to autoplay; set back to -1 once it has been handled,
	 * whether or not it was played.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;

	/**
	 * On connect this adopts the service reference, reconciles playlists and runs any pending
	 * autoplay. Autoplay has to wait for this point because playTrack needs audioService.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder holding a reference to the service; the reference
			// can come back null, which the checks below allow for.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Runs before the playlist checks below, so isPlayingThisPlaylist compares against the
			// screen's own playlist at this point.
			updateSeekBar();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service holds nothing yet, so it receives this screen's list, starting at
				// position 0 with auto-resume off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else {
					// The service is already playing this same playlist, so the screen switches to
					// the service's instance. Both then share one current index and player state,
					// and the adapter is pointed at it so the rows show the live track.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit index from the intent wins over autoPlayFirst. Both are cleared so
				// that a later reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					int trackIndex = autoPlayTrack;
					playTrack(trackIndex);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Indicators are redrawn here because, when no stored mode exists, getShuffleMode and
			// getRepeatMode fall back to the service's values, which only now exist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service. On connect it picks the shared cache file first and then
	 * merges and deletes this screen's own cache file, so the merge targets the selected cache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio461451_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// The cache info task is dropped along with the connection.
			cachedInfoTask = null;
		}
	};

	/**
	 * File name given to the playlist manager for load, save and expand. MUSIC_RESOURCE_PREFIX +
	 * PLAYLIST_NAME gives the id "Audio461451/playlist_39", which is also the asset folder
	 * fallback used in onPrepareDialog.
	 */
	private static final String PLAYLIST_FILENAME = "Audio461451_playlist.json";
	private static final String MUSIC_RESOURCE_PREFIX = "Audio461451/";
	private static final String PLAYLIST_NAME = "playlist_39";

	// toggles the current time text on and off while playback is paused or stopped
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// Visibility is set from blinkVisible before it is flipped. After stopBlinking
				// leaves the flag unchanged at false, the first tick hides the text and the next
				// one shows it again.
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once per second. It reposts itself only while isPlaying() is true, so the
	 * loop ends by itself on pause or stop, and updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				String timerString;
				int position = audioService.getCurrentPosition();
				// -1 means the service has no position; the text then reads 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					timerString = TimeFormatter.format(position);
				}
				else {
					seekBar.setProgress(position);
					timerString = "0:00";
				}
				setCurrentTimeText(timerString);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Receives the playback service's local broadcasts; the early return keeps playback of another
	 * screen's playlist from changing this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.TorteTro.extra.STATE");
				intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
				// The extra must be the exact name of a PlayerState constant; a missing or unknown
				// name makes Enum.valueOf throw.
				AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);
				switch (newState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Passing true while preparing shows pause rather than play, so the user can
					// abort before audio starts.
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// onStop drops the seekBar field through setSeekBar(null), so a Stopped
					// broadcast arriving after a restart looks the bar up again.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// A real title is cleared on stop, but the no_track placeholder is left in
					// place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Each state change redraws every row so per-track status icons follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. While the player is stopped, text
				// that would overwrite a real title becomes empty instead, matching the clearing
				// done for the Stopped state.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if (!"com.TorteTro.broadcast.TRACK_CHANGED".equals(action)
					&& "com.TorteTro.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles cache records with files on disk and with the player's current track in the
	 * background. The activity field must be set before execute, and the Boolean result is true
	 * when any record changed. Without a service only the downloaded flags are checked; with one,
	 * row play states are also synced to the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio461451 activity;
		@Override
		protected Object doInBackground(Object[] params) {
			boolean result = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// storageAvailable gates every file check, so unusable storage counts as a missing
				// file; downloadAllowed gates resuming queued downloads.
				boolean storageAvailable = NetworkState.canUseCache();
				boolean downloadAllowed = NetworkState.isConnected();
				if (activity.audioService == null) {
					int tracks = activity.playlist.size();
					for (int index = 0; index < tracks && !isCancelled(); ++index) {
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null) {
							String source = playlistItem.uri;
							if (activity.audioCacheService.hasItem(source)) {
								CacheItem cache = activity.audioCacheService.getItem(source);
								// An item flagged downloaded whose file is gone, or whose storage
								// is unusable, loses the flag.
								if (cache.downloaded) {
									boolean valid = storageAvailable && activity.cachedFileExists(cache.fileName);
									if (!valid) {
										activity.audioCacheService.setDownloaded(source, false);
										result = true;
									}
								}
								else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = storageAvailable && activity.cachedFileExists(cache.fileName);
									if (valid) {
										activity.audioCacheService.setDownloaded(source, true);
									}
									else {
										activity.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
				else {
					// When the service plays another playlist, an empty item stands in for the
					// current track, so no row matches isCurrent.
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playerItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int tracks = activity.playlist.size();
					for (int index = 0; index < tracks && !isCancelled(); ++index) {
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null) {
							String source = playlistItem.uri;
							boolean isCurrent = playlistItem.isSameTrack(playerItem);
							if (activity.audioCacheService.hasItem(source)) {
								CacheItem cache = activity.audioCacheService.getItem(source);
								if (cache.downloaded) {
									boolean valid = storageAvailable && activity.cachedFileExists(cache.fileName);
									if (!valid) {
										activity.audioCacheService.setDownloaded(source, false);
										result = true;
									}
								}
								else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = storageAvailable && activity.cachedFileExists(cache.fileName);
									if (valid) {
										activity.audioCacheService.setDownloaded(source, true);
									}
									else {
										activity.audioCacheService.setStatus(source, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState status = cache.state;
								// Queued items are handed back to the download queue only when the
								// network is connected and the item is downloadable and not a live
								// stream.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(playlistItem.uri);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!playing || !isCurrent) {
										activity.audioCacheService.setStatus(source, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track is marked STREAMING or PLAYING while playing and
							// PAUSED while paused; other player states leave its status as it is.
							if (playing && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(source, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(source, CacheItem.CacheState.PLAYING);
									}
									result = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(source, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds. onStop cancels the task,
			// and a cancelled task leaves the views alone.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles replies from the playlist manager service. LOADED and EXPANDED both adopt the
	 * manager's current playlist, keep the user's modes and hand it to the service; NOT_LOADED
	 * falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.TorteTro.Audio461451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is false when there is no service
				// or the service holds a different list. It stays true when a bound service holds
				// no playlist at all, because the null check short-circuits.
				boolean samePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					samePlaylist = false;
				}
				// Modes are read before swapping lists so the loaded playlist takes on the stored
				// choices instead of whatever was saved in its file.
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio461451_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;

					mergeServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The freshly loaded list is written back through the manager so the stored
					// file carries the current modes.
					savePlaylist();

					// When the service was already on this playlist it is pointed at the new
					// instance, restarting from position 0.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.TorteTro.Audio461451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing stored could be loaded, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.TorteTro.Audio461451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as LOADED, but without saving, since the expand request already
				// asks the manager to save after expanding.
				boolean samePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					samePlaylist = false;
				}
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio461451_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;

					mergeServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Loading display ends whether or not a playlist came back.
				hideRefreshAction();
			}
			else if (!"com.TorteTro.Audio461451.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.TorteTro.Audio461451.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus constant name. Only ERROR_EXPANDING
				// has an effect, stopping the loading display.
				String statusName = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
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
			String action = intent.getAction();
			if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			}
			else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}

	// Hands the loaded playlist to the audio service, keeping the playing track when the service plays the same list.
	private void mergeServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.logState();

				// Compares against the playlist field, which both callers have already set to
				// newPlaylist. When the service holds different content with the same playlist
				// identity, the playing track is located in the new list.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The old current index is kept if it still points at the service's current
					// item. Otherwise the service's item is searched for in the new list by item
					// and then by uri, giving -1 when the service has no item.
					int playingIndex = oldPlaylist.getCurrentIndex();
					if (playingIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							playingIndex = newPlaylist.indexOf(audioItem);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							playingIndex = -1;
						}
					}

					// An index that was not found (-1) leaves the new list's own current index as
					// it was.
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}

				// Copies the service's player state whenever the service held a playlist, so rows
				// show playing or paused correctly.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached when the service had no playlist or the lists share an identity; a list with
			// another identity returned early above.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screen class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio461451_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private static final String EXTRA_TRACK_INDEX = "com.TorteTro.extra.TRACK_INDEX";
	private static final String SAVED_INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_INSTANCE_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_INSTANCE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String SAVED_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_INSTANCE_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean recognized = false;

		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position is saved before expanding so that refreshPlaylistView, which
			// restores it, lands on the same row.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio461451");
			recognized = true;
			break;

		case R.id.goto_current_track:
			// This item always answers with the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			recognized = true;
			break;

		case R.id.share:
			{
				// The subject is built from the service's current track text plus its uri when
				// remote. Failing that it comes from the playlist's current item, and as a last
				// resort from the app name. With text "Song" and a remote uri u it reads
				// listening_to("Song") + " " + u.
				String subject = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (subject.length() > 0) {
							subject += " ";
						}
						subject += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem playlistItem = playlist.getCurrentItem();
					subject = buildListeningText(playlistItem);
				}

				if (subject == null || subject.length() == 0) {
					subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);

				recognized = true;
				break;
			}

		// The shuffle items leave recognized false, so the base class also receives them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				recognized = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				recognized = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				recognized = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				// The stop command is sent as a started-service intent using the action string the
				// service provides.
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			recognized = true;
			break;

		default:
			break;
		}

		return recognized || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int selectedMenuId;
				Playlist.ShuffleMode mode = getShuffleMode();
				selectedMenuId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = submenu.findItem(selectedMenuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int selectedMenuId;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				default:
				case OFF:
					selectedMenuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					selectedMenuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedMenuId = R.id.repeat_mode_all;
					break;
				}
				menuItem = submenu.findItem(selectedMenuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean needRestoreDialog = false;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio461451_activity_title);

		// 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age passed when loading the stored
		// playlist.
		final long ONE_DAY = 24 * 60 * 60 * 1000;

		{
			// Inflates the transport controls into the stub. View.NO_ID leaves the inflated root
			// with the id from its own layout.
			ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
			if (placeholder != null) {
				placeholder.setLayoutResource(R.layout.music_controls);
				placeholder.setInflatedId(View.NO_ID);
				View inflated = placeholder.inflate();
				if (inflated == null) {
					placeholder.setVisibility(View.GONE);
				}
			}
		}

		// Views are looked up lazily and cached in fields; each listener is attached only if the
		// layout contains that button.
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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// Restores dialog and loading state. needRestoreDialog becomes true if the info dialog was
		// open or an info load was in flight, and later forces a max age of 0.
		if (savedInstanceState != null) {
			Bundle state = savedInstanceState;
			needRestoreDialog = state.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
			showingTrackInfo = needRestoreDialog;
			lastBadHtml = state.getString(SAVED_INSTANCE_LAST_BAD_HTML);
			trackInfoItem = (AudioItem) state.getParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				needRestoreDialog = true;
			}
			trackInfoTitle = state.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
			trackInfoAlbum = state.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
			trackInfoArtist = state.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
			trackInfoYear = state.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
			trackInfoShoutcast = state.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = state.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = state.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);
			statusText = state.getString(SAVED_INSTANCE_STATUS_TEXT);

			// The saved title is reapplied before any service is bound, so an error message
			// survives rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = state.getBoolean(SAVED_INSTANCE_START_PROGRESS);
			needRefreshAction = state.getBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION);
			playlistExpandable = state.getBoolean(SAVED_INSTANCE_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The autoplay index from the intent waits in autoPlayTrack until both the playlist
			// and the service exist.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayFirst = false;

		// The manager is already busy, so no new load is started. On a fresh launch expandability
		// is still worked out so the refresh item appears, and loading is shown only while
		// expanding.
		if (Audio461451_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// already loading/expanding
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio461451_track_types, R.array.Audio461451_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio461451_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		else {
			// need to load/expand
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio461451_track_types, R.array.Audio461451_track_files);
			// Expandable playlists go through the manager with a max age of one day, or 0 while
			// restoring the info dialog.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = !showingTrackInfo && !needRestoreDialog ? ONE_DAY : 0;
				startPlaylistLoad(maxAge);
			}
			else {
				// A non-expandable list is built directly from the track resource arrays, with the
				// stored modes and this class as owner, and shown at once without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = MUSIC_RESOURCE_PREFIX + PLAYLIST_NAME;
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio461451_track_files, R.array.Audio461451_track_titles, R.array.Audio461451_track_descriptions, R.array.Audio461451_track_types);
				resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		{
			Display screenDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (screenDisplay != null) {
				lastRotation = screenDisplay.getRotation();
			}
		}

		// -1 asks applyThemeColors to take the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		audioPrefs = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed. The guard prevents a second
		// bind while one is pending or already bound.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent audioIntent = new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so a later onStart registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
			filter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
			filter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
			filter.addAction("com.TorteTro.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.TorteTro.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TorteTro.Audio461451.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.TorteTro.Audio461451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.TorteTro.Audio461451.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.TorteTro.Audio461451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.TorteTro.Audio461451.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Until the service connects, this shows the disabled "no track" state.
		updateSeekBar();
	}

	/**
	 * Asks the manager service to load the stored playlist file, passing maxAge in milliseconds.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.TorteTro.Audio461451.PlaylistManager.action.LOAD", null, this, Audio461451_PlaylistManager.class);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		else {
			int groupId = menuItem.getGroupId();
			// Track info: the item is stored and progress dialog 3 is shown, and its
			// onPrepareDialog starts the background load.
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}

				return true;
			}
			else {
				Intent intent = null;
				switch (groupId) {
				// Download-and-play. A PLAY pending intent for the service is built and handed to
				// the cache so playback can start when the file is ready. Without a bound cache
				// service the request is sent as a started-service intent instead.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// PendingIntent matching ignores extras, so a fresh request code keeps
							// each track's pending intent from replacing another one.
							int responseCode = IdGenerator.next();

							Playlist templatePlaylist = playlist;
							String title = audioItem.title;
							Intent actionIntent = new Intent("com.TorteTro.audio.action.PLAY", null, this, AudioService.class);
							actionIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
							actionIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
							if (templatePlaylist != null) {
								actionIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", templatePlaylist.id);
							}
							actionIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX", Audio461451_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								actionIntent.putExtra("com.TorteTro.extra.TITLE", title);
							}
							Intent loadIntent = Audio461451_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							// A second pending intent lets the service reload this screen's
							// playlist file, again with its own request code.
							actionIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, responseCode, actionIntent, 0);
							if (pendingIntent != null) {
								if (audioCacheService == null) {
									String fromUri = audioItem.uri;
									boolean playWhenReady = true;

									Intent cacheIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.TorteTro.extra.FROM_URI", fromUri);
									cacheIntent.putExtra("com.TorteTro.extra.AUTOPLAY", playWhenReady);
									cacheIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", pendingIntent);

									startService(cacheIntent);
								}
								else {
									String fromUri = audioItem.uri;
									audioCacheService.download(fromUri, false, true, pendingIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio461451");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;

				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing; the start position and auto-resume are reset first.
				case 16:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case 13:
					// Cancelling a download needs the bound cache service and is skipped without
					// it.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String source = audioItem.uri;
							audioCacheService.cancelDownload(source);
						}
					}
					break;

				case 12:
					// Download only, with autoplay false. Live streams and items that are not
					// downloadable are skipped.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								String fromUri = audioItem.uri;
								boolean autoplay = false;

								intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.TorteTro.extra.FROM_URI", fromUri);
								intent.putExtra("com.TorteTro.extra.AUTOPLAY", autoplay);
								startService(intent);
							}
							else {
								audioCacheService.queueDownload(audioItem.uri);
							}
						}
					}
					break;

				// Both groups start playback of the chosen row.
				case 14:
				case 15:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio461451");
					break;

				case 18:
					// Resets the stored play position. For the current track it also seeks to 0.
					// The cached size is zeroed in both paths, and rows are redrawn only if
					// something changed.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						boolean playingSelected = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean willResetBookmark = playingSelected && playlist.isCurrentIndex(itemId);
						if (willResetBookmark) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setSize(playlist.getUri(itemId), 0);
							}
							changed = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setSize(playlist.getUri(itemId), 0);
								changed = true;
							}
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
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Removes the cached file, through a started-service intent when the
							// cache service is not bound.
							if (audioCacheService == null) {
								intent = new Intent("com.TorteTro.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								String source = audioItem.uri;
								intent.putExtra("com.TorteTro.extra.FROM_URI", source);
								startService(intent);
							}
							else {
								String source = audioItem.uri;
								audioCacheService.deleteFromCache(source);
							}
						}
					}
					break;

				// Groups 1–3 set a sound. System write-settings permission is checked first;
				// setAsSound then checks storage permission.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setAsSound(1, itemId);
						}
						else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;

				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setAsSound(2, itemId);
						}
						else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;

				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setAsSound(3, itemId);
						}
						else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;

				// Shares one row's text. A missing item or missing playlist shows an error toast
				// instead of starting the chooser.
				case 4:
					if (shareMenuEnabled) {
						String subject = null;

						int messageId = 0;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								subject = buildListeningText(audioItem);
								if (subject.length() == 0) {
									subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}
							}
							else {
								messageId = R.string.error_could_not_get_selected_item;
							}
						}
						else {
							messageId = R.string.error_no_playlist;
						}

						if (messageId != 0) {
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
						else {
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, subject);
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
				}

				return true;
			}
		}
	}

	/**
	 * Builds "title (album, year, artist)" from the parts that are present, appends the uri for
	 * remote items, and falls back to the uri alone when there is no title. For example title
	 * "Song", album "A", year "1999" and no artist gives "Song (A, 1999)", and year only gives
	 * "Song (1999)". The result is always wrapped in the listening_to string, even when empty.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String year = audioItem.year;
				String artist = audioItem.artist;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				if (hasAlbum || hasYear || hasArtist) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
						if (hasArtist) {
							title += ", " + artist;
						}
					}
					else if (hasYear) {
						title += year;
						if (hasArtist) {
							title += ", " + artist;
						}
					}
					else if (hasArtist) {
						title += artist;
					}
					title += ")";
				}
				nowPlaying = title;

				if (audioItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					String source = audioItem.uri;
					nowPlaying += source;
				}
			}
			else {
				String source = audioItem.uri;
				if (source != null && source.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Defaults to true when no TelephonyManager is available; false only when the phone type is
	 * NONE.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Records the pending section and track, then checks storage permission. When it is missing,
	 * the request code is the section itself (1–3), which onRequestPermissionsResult maps back to
	 * a ringtone type. With permission granted the sound is set at once and the pending values are
	 * cleared.
	 */
	private void setAsSound(int menuSection, int trackIndex) {
		final String REQUESTED_PERMISSIONS[] = new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};

		pendingRequestCode = menuSection;
		pendingRequestType = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode is read when the button is pressed, so the
							// request uses the section recorded above.
							ActivityCompat.requestPermissions(Audio461451.this, REQUESTED_PERMISSIONS, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
						}
					}
				};

				final DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, dialogClickListener, dialogCancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, REQUESTED_PERMISSIONS, menuSection);
			return;
		}

		switch (menuSection) {
		case 1:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing without a button goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only the three RingtoneManager types below are valid; others throw IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;

		int legacyResourceId = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			legacyResourceId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			legacyResourceId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			legacyResourceId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		ringtoneTypeName = getString(legacyResourceId);
		return ringtoneTypeName;
	}

	/**
	 * Checks in order: storage mounted, playlist present, index valid, not a live stream, and for
	 * ringtones only, telephony present. Then it starts SetRingtoneService with the item, the
	 * playlist folder and the type. Each failure ends in a toast.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						// getRingtoneTypeName supplies the localised name of the sound type for
						// the message.
						String errorText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String errorText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before API 23 the WRITE_SETTINGS permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean permissionGranted;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissionGranted = Settings.System.canWrite(this);
		}
		else {
			permissionGranted = true;
		}
		return permissionGranted;
	}

	/**
	 * Menu section (1–3) and track index of a sound request waiting for a permission; -1 when
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	/**
	 * Opens the system write-settings screen for this package with request code 50.
	 * onActivityResult checks the permission again and resumes the pending request.
	 */
	private void requestWriteSettingsPermission(int resultCode, int itemId) {
		final int REQUEST_WRITE_SETTINGS = 50;

		pendingRequestCode = resultCode;
		pendingRequestType = itemId;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.TorteTro"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingRequestType = -1;
					break;

				default:
					pendingRequestCode = -1;
					pendingRequestType = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		};

		showConfirmDialog(message, dialogClickListener, dialogCancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is REQUEST_WRITE_SETTINGS. The pending request is retried only if the permission is
		// now granted; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					setAsSound(pendingRequestCode, pendingRequestType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View view) {
		Intent intent = null;

		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio461451");
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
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
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting each new mode.
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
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
	}

	private SharedPreferences getPrefs() {
		// Private preference file shared by the shuffle and repeat keys.
		return getSharedPreferences("com.TorteTro.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing key gives OFF; null is returned only when no preferences object is available.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(modeName);
		}
		else {
			return null;
		}
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(modeName);
		}
		else {
			return null;
		}
	}

	/**
	 * The stored or default mode is used whenever preferences exist, so the playlist's and
	 * service's modes are consulted only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * SEQUENTIAL is tinted with the accent colour and resets the icon; SHUFFLE is tinted with the
	 * primary colour and keeps the current icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int id;
			switch (mode) {
			default:
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				id = accentColor;
				break;

			case SHUFFLE:
				id = primaryColor;
				break;
			}

			imageButton.setColorFilter(id, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon. The active modes are tinted primary and OFF accent,
	 * with the final setColorFilter deciding the tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int id;
			switch (mode) {
			default:
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				id = accentColor;
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				id = primaryColor;
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				id = primaryColor;
				break;
			}

			imageView.setColorFilter(id, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is visible only when playing and the service is on this playlist; exactly one of
		// the two buttons is visible whenever both exist.
		boolean playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTimeText(String timerString) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timerString);
		}
	}

	private void setCurrentTimeText(String timerString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timerString);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is updated even when the title view is missing, so the text is still saved
		// and restored.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * The manager saves its static current playlist, so it is set before the SAVE intent is
	 * started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.TorteTro.Audio461451.PlaylistManager.action.SAVE", null, this, Audio461451_PlaylistManager.class);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio461451_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Registers an empty playlist with this screen's id, modes and owner as the manager's current
	 * playlist. The manager then fills it from the resource arrays, saves it and broadcasts
	 * EXPANDED, and loading is shown meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.TorteTro.Audio461451.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461451_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = MUSIC_RESOURCE_PREFIX + PLAYLIST_NAME;
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio461451_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461451_track_files);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461451_track_titles);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461451_track_descriptions);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461451_track_types);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared ParentChecker whether the parent screen can be reached.
		return navigationHelper.isReachable(this, "material");
	}

	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * Creates the adapter on first use, with this activity as row and menu listener, or points the
	 * existing adapter at the current list. It restores the scroll position, then runs any pending
	 * autoplay once the service exists.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461451));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay runs only if the player is stopped, or paused on a different playlist,
				// so an ongoing session of this list is never restarted. The index is cleared
				// either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayFirst) {
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// After stopping, the time text is forced visible so it does not stay hidden mid-blink.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean cachedFileExists(String fileName) {
		// False for a null or empty name or when the cache service is absent; otherwise checks the
		// file at the path the cache service gives.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the bound service's playlist has the same identity as this screen's list;
		// most UI updates depend on this.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onTrackClick(int trackIndex) {
		// Negative indices, such as RecyclerView.NO_POSITION, are ignored.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio461451");
		}
	}

	/**
	 * Sets the current index first, so the list handed to the service already points at the chosen
	 * track. The item is fetched through the adapter, and nothing is sent without an item or a
	 * service. If the service is not bound yet, the play intent is also used to bind.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (playlistAdapter != null) {
			audioItem = playlistAdapter.getItem(trackIndex);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);
			// Dropping the cached view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Only user drags move playback, and only while this playlist is playing; progress set from
	 * code arrives with fromUser false, so the updater's own setProgress calls never cause a seek.
	 */
	private void setSeekBar(SeekBar seekBar) {
		this.seekBar = seekBar;
		if (seekBar != null) {
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}
			});
		}
	}

	private void updateSeekBar() {
		// The bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without the service on this playlist the bar is disabled and everything resets to
			// 0:00 and the no_track title, with rows redrawn.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced from the service only when none is shown or it is the
					// placeholder, so an error message stays visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPos = audioService.getCurrentPosition();
					String timerString;
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						timerString = TimeFormatter.format(seekPos);
					}
					else {
						seekBar.setProgress(0);
						timerString = "0:00";
					}
					setCurrentTimeText(timerString);

					// seekPos is reused for the duration; -1 shows 0:00 as the total.
					seekPos = audioService.getDuration();
					if (seekPos != -1) {
						timerString = TimeFormatter.format(seekPos);
					}
					else {
						timerString = "0:00";
					}
					setTotalTimeText(timerString);

					// Starts the one-second updater only while playing; it stops itself once
					// playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				setSeekBar(seekBar);
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int lightColor, int darkColor) {
		if (lightColor != -1) {
			toolbarColor = lightColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(darkColor);
	}

	/**
	 * With -1 the primary colour comes from the toolbar theme, if its attribute resolves, and
	 * otherwise keeps its current value. The accent starts equal to the primary colour and is
	 * replaced by the theme's secondary colour when the theme resolves. Play, pause, prev, next
	 * and the texts get the primary colour; the shuffle and repeat indicators get the accent.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int chromeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (chromeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, chromeResId));
				primaryColor = color;
			}
		}
		else {
			primaryColor = color;
		}
		accentColor = primaryColor;
		int chromeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (chromeResId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, chromeResId), primaryColor);
		}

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
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// A running info load is cancelled and the service reference dropped, so late callbacks
		// find no task or service.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio461451_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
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
		setSeekBar(null);
		hideRefreshAction();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(SAVED_INSTANCE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		outState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_INSTANCE_START_PROGRESS, progressPending);
		outState.putBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_INSTANCE_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		final int WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST = 1;
		final int WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST = 2;
		final int WRITE_EXTERNAL_STORAGE_ALARM_REQUEST = 3;

		switch (requestCode) {
		case WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case WRITE_EXTERNAL_STORAGE_ALARM_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio461451_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				startPlaylistLoad(maxAge);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and play state are saved each time the screen loses focus.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, buttonListener)
						.setOnCancelListener(cancelListener)
						.create();
				break;
			}

		case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							// removeDialog discards the dialog instance, so the next showDialog(3)
							// creates it again and runs onPrepareDialog.
							removeDialog(3);
						}
					}
				};
				progressDialog.setOnCancelListener(cancelListener);
				break;
			}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String titleText = trackInfoTitle;
						if (titleText == null || titleText.length() <= 0) {
							titleText = getString(R.string.track_has_no_title);
						}
						titleTextView.setText(titleText);
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting defers the scroll until after layout, when the
								// description has a measured height; trackInfoScrollY is 0 for a
								// fresh dialog and the saved offset after recreation.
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
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

		case 3:
			{
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null) {
					// A live stream whose uri differs from lastBadHtml is queried over the
					// network; a matching uri shows empty info without a request.
					if (audioItem.type.isLiveStream()) {
						if (hasChangedHtml(audioItem.uri)) {
							trackInfoItem = audioItem;
							TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackInfo2 trackInfo) {
									showTrackInfo(audioItem, trackInfo);
								}
								// Errors clear the task state and post the dialog removal and
								// toast to the main thread, since they may arrive from the
								// background.
								public void onException(final Exception e) {
									trackInfoTask = null;
									trackInfoItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(3);
												String errorMessage = e.getLocalizedMessage();
												if (errorMessage != null && errorMessage.length() > 0) {
													Toast.makeText(Audio461451.this, errorMessage, Toast.LENGTH_LONG).show();
												}
											}
										});
									}
								}
							};
							TrackLoader trackLoader = new TrackLoader(callbacks);
							trackInfoTask = trackLoader;
							trackLoader.execute(new String[] { audioItem.uri });
						}
						else {
							TrackInfo2 trackInfo = TrackInfo2.empty();
							showTrackInfo(audioItem, trackInfo);
						}
					}
					else {
						trackInfoItem = audioItem;
						TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final TrackInfo2 trackInfo) {
								showTrackInfo(audioItem, trackInfo);
							}
							public void onException(final Exception e) {
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											String errorMessage = e.getLocalizedMessage();
											if (errorMessage != null && errorMessage.length() > 0) {
												Toast.makeText(Audio461451.this, errorMessage, Toast.LENGTH_LONG).show();
											}
										}
									});
								}
							}
						};

						// Asset tracks are read through a file descriptor; other tracks go through
						// StreamInfoTask using their uri.
						if (audioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
							trackInfoTask = assetInfoTask;
							AssetFileDescriptor assetFD;
							String trackPath = null;
							try {
								trackPath = audioItem.uri;
								// The asset path is folder + "/" + uri; for example folder "F" and
								// uri "t.mp3" give "F/t.mp3". Without a playlist the folder is
								// "Audio461451/playlist_39".
								String path = (playlist != null) ? playlist.folder
									: MUSIC_RESOURCE_PREFIX + PLAYLIST_NAME;
								if (path != null && !"".equals(path)) {
									trackPath = path + "/" + trackPath;
								}
								assetFD = getAssets().openFd(trackPath);
								assetInfoTask.execute(new AssetFileDescriptor[] { assetFD });
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											Toast.makeText(Audio461451.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else {
							StreamInfoTask streamInfoTask = new StreamInfoTask(callbacks);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { audioItem.uri });
						}
					}
				}
				else {
					// No item was recorded, so the progress dialog is simply closed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
			}
			break;
		}
	}

	/**
	 * Reuses a single Toast so rapid mode changes replace its text instead of queueing several
	 * messages.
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
	 * Applies the mode to the service, the playlist and the indicator, then commits it
	 * synchronously so the next getRepeatMode reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
				editor.putString(PREFS_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffles this screen's list and, when the service holds a list, sets its mode too. The
	 * service's list is shuffled separately unless hasSameOrder reports it already matches this
	 * one. The mode is then committed to preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist myPlaylist = playlist;
		if (myPlaylist != null) {
			myPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				myPlaylist.shuffle();
			}
		}

		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (myPlaylist == null || !currentPlaylist.hasSameOrder(myPlaylist)) {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private boolean hasChangedHtml(String html) {
		// True for a non-null value that differs from lastBadHtml; null gives false.
		boolean result = html != null && !html.equals(lastBadHtml) ? true : false;
		return result;
	}

	/**
	 * May be called from a background task; the task fields are cleared at once and all dialog
	 * work is posted to the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// File tracks keep their tags; live streams, or a null result, use empty tags.
					TrackInfo2 tags = (trackInfo != null && !item.type.isLiveStream()) ? trackInfo : TrackInfo2.empty();
					// The check against TrackInfo2.empty() is by reference. Only a live stream
					// gets the stream block.
					if (item.type.isLiveStream() && trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String newline = System.getProperty("line.separator");

						// The song is placed under the station title with a blank line: item title
						// "Radio" and song "S" give "Radio", newline, newline, "S".
						String title = trackInfo.getSongTitle();
						if (title.length() > 0) {
							trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						String onlineStatus;
						// A non-zero status shows online.
						if (trackInfo.status != 0) {
							onlineStatus = getString(R.string.metadata_status_online);
						}
						else {
							onlineStatus = getString(R.string.metadata_status_offline);
						}

						String totalListenerInfo = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						String peakListenerInfo = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						String maxListenerInfo = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						String bitRateInfo = getString(R.string.metadata_bitrate, trackInfo.bitrate);

						// Five lines: online status, current and unique listeners, peak, maximum
						// and bitrate.
						String shoutcastTitle = onlineStatus + newline
								+ totalListenerInfo + newline
								+ peakListenerInfo + newline
								+ maxListenerInfo + newline
								+ bitRateInfo;
						trackInfoShoutcast = shoutcastTitle;
					}
					else {
						trackInfoTitle = (tags.getSongTitle().length() > 0) ? tags.getSongTitle() : item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year come from a file's metadata; for a live stream they
					// are blanked so onPrepareDialog hides those sections.
					trackInfoArtist = tags.artist;
					trackInfoAlbum = tags.album;
					trackInfoYear = tags.year;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Shown only after every field is set, so onPrepareDialog reads complete
					// values.
					showDialog(2);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * If the menu item does not exist yet, the request is kept in progressPending for
	 * onCreateOptionsMenu to replay.
	 */
	private void showRefreshAction() {
		boolean propertiesMissing = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			propertiesMissing = false;
		}
		progressPending = propertiesMissing;
	}

	/**
	 * Collapsing clears any pending request as well.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private void restoreListPosition() {
		// Reads the row saved by saveListPosition from the activity's own preferences, defaulting
		// to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final String KEY_LIST_INDEX = "listIndex";
			final int defaultIndex = 0;
			int index = prefs.getInt(KEY_LIST_INDEX, defaultIndex);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, and with a playlist
	 * also its player state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					final String KEY_LIST_INDEX = "listIndex";
					editor.putInt(KEY_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		// Supplies the audio_main layout for the base activity's setup.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Ads are loaded again into the content ad slot once the delayed load fires.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

}
