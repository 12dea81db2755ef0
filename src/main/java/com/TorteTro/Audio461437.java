/*
 * Shows a list of audio tracks and drives playback of that list through a bound AudioService.
 * onCreate either builds the playlist straight from resource arrays, or asks
 * Audio461437_PlaylistManager to load a saved JSON copy; PlaylistManagerReceiver then takes the
 * result from the manager's static last-playlist slot, syncs it with the service and refreshes the
 * RecyclerView. onStart binds the service and registers three local broadcast receivers, and
 * onStop undoes both. Player broadcasts drive the seek bar, time labels, play/pause buttons and
 * the paused-time blink. Shuffle and repeat modes are stored in shared preferences and pushed to
 * both the local and the service playlist.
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
 * Receives track taps and context-menu requests from PlaylistAdapter, and clicks from the
 * transport and indicator buttons wired up in onCreate. The activity, the manager service and the
 * audio service share one Playlist instance after a sync, so changes to its index or modes made
 * here are seen by the service.
 */
public class Audio461437 extends AndromoActivity implements PlaylistAdapter.TrackClickListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener {
	int appNameId = -1;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private final static int ACTION_REQUEST_SETTINGS = 50;
	/**
	 * These three values serve as context-menu group ids, as runtime-permission request codes and
	 * as the pending type. That lets onRequestPermissionsResult and requestStoragePermissionAndSet
	 * map each one straight to a RingtoneManager type.
	 */
	private final static int PERMISSION_REQUEST_RINGTONE = 1;
	private final static int PERMISSION_REQUEST_NOTIFICATION = 2;
	private final static int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Group ids for the share and track-info context entries; they differ from 1 to 3 and from the
	 * 11 to 19 groups handled in onContextItemSelected.
	 */
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Hold a ringtone request while the user visits the settings screen or answers a permission
	 * dialog; -1 in either means nothing is pending, and every result path resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Reused by showToast so that a new message replaces the text of the last toast instead of
	 * stacking another one.
	 */
	private Toast toast = null;
	/**
	 * Static, so every instance of this activity shares one helper for deciding whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * Taken from the binder in onServiceConnected and kept until onDestroy, even after onStop
	 * unbinds; code that reads it checks for null.
	 */
	private AudioService audioService;
	/**
	 * serviceBound turns true only once the connection callback fires, while bindRequested turns
	 * true as soon as bindService is called. Together they stop onStart and playTrackAt from
	 * binding twice before the callback arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Gate both the entries added in onCreateTrackContextMenu and the matching handlers in
	 * onContextItemSelected; all start enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Each receiver is non-null only while registered, between onStart and onStop, so a null check
	 * decides whether to register or unregister.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private int toolbarColor;

	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on that thread and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private AudioCacheApi listAdapter;
	/**
	 * Set by cacheConnection when the cache service connects. When it is null, the cache actions
	 * in onContextItemSelected fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cancelled in onStop and set back to null there.
	 */
	private CacheSyncTask cacheSyncTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView titleView;
	/**
	 * While the player is paused, each tick flips the current-time label between visible and
	 * invisible; stopBlinking halts it and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Display rotation read once in onCreate; -1 until then or when no display is returned.
	 */
	private int rotation = -1;

	/**
	 * True when the track resource arrays need expanding through the playlist manager rather than
	 * being used directly; saved and restored across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * autoPlayPending asks for track 0 instead. The service connection or refreshAdapter consumes
	 * whichever is set first.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * refreshVisible records a request to show refresh progress made before the menu exists.
	 * refreshNeeded decides whether the refresh item stays in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshVisible;
	private boolean refreshNeeded;

	private static boolean showPlaylistHint = true;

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
		return getString(R.string.Audio461437_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the fixed "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Set when the framework asks for a non-configuration instance, which happens during a
	 * configuration change, and cleared again in onPause.
	 */
	private boolean retainingInstance;

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers any receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio461437_activity_title);

		// Inflates the playback controls into the stub. Passing NO_ID as the inflated id leaves
		// the inflated root with the id from its own layout, and the stub is hidden if nothing was
		// inflated.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not already cached, and each listener is attached only if
		// the view exists, since the controls may be absent.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; later code uses recyclerView without a null
		// check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app label's string id as not yet read.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean showingTrackInfo = false;
		// Restores the track-info dialog state and toolbar flags written in onSaveInstanceState.
		// The local showingTrackInfo also turns true when a lookup was still running, so that the
		// playlist load below uses a zero age limit.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved item means the info lookup was interrupted. Putting it back in
			// pendingAudioItem lets onPrepareDialog for GETTING_TRACK_INFO_DIALOG start a new
			// lookup for the same track.
			AudioItem savedItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (savedItem != null) {
				showingTrackInfo = true;
				pendingAudioItem = savedItem;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			String trackTitle = savedInstanceState.getString("StatusText");
			if (trackTitle != null) {
				setTrackTitle(trackTitle);
			}

			refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading, an expandable playlist is requested from the
		// saved file with a 24-hour age limit, or a limit of 0 while track info is shown or being
		// fetched. Any other playlist is built here from the resource arrays and shown at once.
		if (!Audio461437_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio461437_track_types, R.array.Audio461437_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge = TWENTY_FOUR_HOURS;
				if (this.showingTrackInfo || showingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.id = "Audio461437/playlist_27";
				// addTracks returns the expander to keep using, so the result is reassigned before
				// the modes and owner are set.
				expander = expander.addTracks(this, R.array.Audio461437_track_files, R.array.Audio461437_track_titles, R.array.Audio461437_track_descriptions, R.array.Audio461437_track_types);
				expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start the flags are recomputed. After recreation the values restored from
			// the bundle stand, because the running load will deliver the playlist through
			// PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio461437_track_types, R.array.Audio461437_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Keeps refresh progress visible while an expansion started earlier is still running.
			if (Audio461437_PlaylistManager.isExpanding(this)) {
				showRefreshIcon();
			}
		}

		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 means no accent color yet, so the theme's primary color is used until
		// onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 1000 x 60 x 60 = 3,600,000 ms; twenty-four of these give 86,400,000 ms, the usual age limit
	 * passed to loadPlaylist.
	 */
	private final static long ONE_HOUR = 1000L * 60L * 60L;
	private final static long TWENTY_FOUR_HOURS = ONE_HOUR * 24L;

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed here. Status EXPANDED starts a new expansion,
		// SAVED reloads from the file with the 24-hour limit, and any other status changes
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio461437_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = TWENTY_FOUR_HOURS;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Writes the first fully visible row, the player state and the current index to the
		// activity's preferences, so refreshAdapter can restore the scroll position later.
		saveScrollPosition();

		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With the share action enabled, share is always shown in the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only while refreshNeeded is set. If showRefreshIcon ran before
		// the menu was built, refreshVisible is still true, and the progress view is expanded now
		// that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshVisible) {
				showRefreshIcon();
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved so a lookup interrupted by recreation restarts in onCreate.
		// The scroll offset is read from the live dialog view only while the dialog is shown.
		if (this.pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewLayout = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewLayout != null) {
				trackInfoScrollY = scrollViewLayout.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Each key here is read back in onCreate under the same name.
		outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// The goto-current-track entry only shows a toast saying there is no current track.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
			case R.id.refresh: {
				// Saving the scroll position first lets refreshAdapter put the list back at the
				// same row once the expanded playlist arrives.
				saveScrollPosition();
				this.expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio461437");

				handled = true;
			}
			break;
			// The share text comes from the service's now-playing text, unless that text is empty
			// or equals no_track; a remote item's URI is appended after a space. Without a service
			// track, the local playlist's current item is formatted by getNowPlayingText. If
			// nothing was built, the text falls back to listening_to with the app name.
			case R.id.share: {
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + trackItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();

						nowPlayingText = getNowPlayingText(currentItem);
					}
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
			}
			break;
			// Sends the service's stop action through startService to the service's own class.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			}
			break;
			// The repeat entries count as handled only when a playlist exists. The shuffle entries
			// never set handled, so super.onOptionsItemSelected still runs after them.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			}
			break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
			}
			break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
			}
			break;
		}

		// Items this switch did not handle go to the base activity.
		return handled || super.onOptionsItemSelected(item);
	}

	private void stopBlinking() {
		// Does nothing unless both the blinker and the time label exist; when it acts, the label
		// is left visible whatever phase the blink was in.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Flipped on each blinker tick. It starts false, so the first tick hides the label and the
	 * next one shows it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Builds the two managed dialogs this activity uses and passes any other id to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll offset. Both OK and cancel clear showingTrackInfo, so the dialog
				// is not reshown after recreation.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
			}
			break;
			case GETTING_TRACK_INFO_DIALOG: {
				// An indeterminate progress dialog shown while the lookup runs. Cancelling it
				// cancels the running task, drops the pending item and removes the dialog, so the
				// next showDialog builds a fresh one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
			}
			break;
			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog call. For the info dialog it fills the view from the trackInfo
	 * fields; for the progress dialog it starts the lookup task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG: {
				// The title falls back to track_has_no_title when empty. Each optional section
				// (artist, album, year, stream status, description) shows its heading, divider and
				// text only when its value is non-empty, and hides all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView text = trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View header = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// The scroll restore is posted so it runs after the dialog has laid
							// out its content. The saved offset is restored only when a
							// description is present.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			// The task is chosen by item type. A live stream uses TrackLoader, unless its URI
			// equals lastBadHtml, in which case empty info is shown at once. An asset uses
			// AssetInfoTask on an asset file descriptor. Anything else uses StreamInfoTask on the
			// URI. Every callback ends in showTrackInfo.
			case GETTING_TRACK_INFO_DIALOG: {
				final AudioItem pendingItem = pendingAudioItem;
				if (pendingItem != null) {
					if (pendingItem.type.isLiveStream()) {
						if (isNewHtml(pendingItem.uri)) {
							pendingAudioItem = pendingItem;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackInfo2 info) {
									showTrackInfo(pendingItem, info);
								}
							};
							TrackLoader loader = new TrackLoader(callback);
							pendingTask = loader;
							loader.execute(pendingItem.uri);
						} else {
							showTrackInfo(pendingItem, TrackInfo2.empty());
						}
					} else {
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(pendingItem, info);
							}
						};
						pendingAudioItem = pendingItem;
						if (pendingItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							pendingTask = assetTask;
							try {
								String assetName = pendingItem.uri;
								// The asset path is the playlist folder plus "/" plus the item
								// URI. For example, folder "Audio461437/playlist_27" and URI
								// "a.mp3" give "Audio461437/playlist_27/a.mp3". A null or empty
								// folder leaves the URI unchanged.
								String playlistFolder = (playlist != null) ? playlist.folder : "Audio461437/playlist_27";
								if (playlistFolder != null && !"".equals(playlistFolder)) {
									assetName = playlistFolder + "/" + assetName;
								}
								AssetFileDescriptor fd = getAssets().openFd(assetName);
								assetTask.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingAudioItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);
											showingTrackInfo = false;
										}
									});
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							pendingTask = streamTask;
							streamTask.execute(pendingItem.uri);
						}
					}
				} else {
					// With no item to look up, the progress dialog is removed, again through a
					// post rather than from inside the prepare call.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored shuffle mode; any mode other than
		// SEQUENTIAL checks "on".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
				// Repeat defaults to the "off" entry for any mode besides ONE_TRACK and
				// ALL_TRACKS.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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

	@Override
	public void onStart() {
		super.onStart();

		// Reads the player type preference each time the activity becomes visible.
		streamType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 0 unless a bind is already done or in
		// flight; onStop clears both flags so the next onStart binds again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when null, so repeated onStart calls never register it
		// twice; onStop unregisters them and nulls them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.TorteTro.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TorteTro.Audio461437.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.TorteTro.Audio461437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.TorteTro.Audio461437.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.TorteTro.Audio461437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.TorteTro.Audio461437.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the service has connected on a first start, in which case it resets the
		// controls to the no-track state; onServiceConnected calls it again.
		updatePlaybackState();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is written back to its file unless the manager is already saving.
		if (playlistExpandable) {
			if (!Audio461437_PlaylistManager.isSaving(this)) {
				savePlaylistToFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags. audioService keeps its reference until onDestroy.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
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
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes setTrackTitle and updatePlaybackState look them up again
		// after restart; a null titleView also lets updatePlaybackState refresh the title from the
		// service.
		titleView = null;
		seekBar = null;

		hideRefreshIcon();
	}

	@Override
	public void onDestroy() {
		// Cancels any info lookup still running so its callback does not post into a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;

		audioService = null;

		super.onDestroy();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.TorteTro.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Hands the manager an expander that carries only the id, load mode, modes and owner class,
	 * through the static last-playlist slot. The EXPAND intent then supplies the resource array
	 * ids, the file name and a request to save after expanding. The refresh progress shown here is
	 * hidden on PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.TorteTro.Audio461437.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461437_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio461437/playlist_27";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio461437_PlaylistManager.setLastPlaylist(expander.build());

		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461437_track_files);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461437_track_titles);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461437_track_descriptions);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461437_track_types);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461437_playlist.json");
		intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshIcon();
	}

	private SharedPreferences getAppPreferences() {
		// One private preferences file holds both PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.TorteTro.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode falls back to OFF whenever preferences exist, so the playlist and service
	 * fallbacks below apply only if getAppPreferences returns null.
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
	 * Same fallback order as getRepeatMode: stored value, then local playlist, then service, then
	 * SEQUENTIAL.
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
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException for a string that is not a constant name. In
			// this file, setRepeatMode writes only name() values here.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return mode;
	}

	/**
	 * The playlist must be placed in the manager's static slot before the SAVE intent is started,
	 * because the intent carries only the file name.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.TorteTro.Audio461437.PlaylistManager.action.SAVE", null, this, Audio461437_PlaylistManager.class);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461437_playlist.json");

		Audio461437_PlaylistManager.setLastPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The age limit goes to the manager, which answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED; the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.TorteTro.Audio461437.PlaylistManager.action.LOAD", null, this, Audio461437_PlaylistManager.class);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461437_playlist.json");
		intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * On connect, the service comes from the binder's reference, the UI is redrawn, and the blink
	 * resumes if the service is paused on this playlist. If the service has no tracks it gets this
	 * playlist. If it already holds the same playlist, the activity adopts the service's instance
	 * and hands it to the adapter, so both share one current index.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackState();

			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSamePlaylist(svcPlaylist)) {
						playlist = svcPlaylist;

						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(svcPlaylist);
						}
					}
				}

				// A track index from the launching intent wins over autoPlayPending, which plays
				// track 0; both are cleared once used. Neither runs unless a playlist is already
				// present.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService is left as it was.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, selects "audio_cache.dat" as the cache and merges "Audio461437_cache.dat" into
	 * it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio461437_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			listAdapter = null;
		}
	};

	/**
	 * Stores the request, then asks the user whether to open the write-settings screen for this
	 * package. OK starts that screen for ACTION_REQUEST_SETTINGS; Cancel, any other button or
	 * dismissing the dialog drops the request.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.TorteTro"));
								startActivityForResult(intent, ACTION_REQUEST_SETTINGS);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen, a granted permission continues the chain with the storage
		// permission step, and only while both pending values are set; a refusal drops the
		// request.
		if (requestCode == ACTION_REQUEST_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// The request code is the menu type, because requestStoragePermissionAndSet passes the
		// type as the code. So 1, 2 and 3 map to ringtone, notification and alarm sounds when the
		// first result is a grant.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case PERMISSION_REQUEST_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case PERMISSION_REQUEST_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		// Cleared after every result, granted or not, including codes passed to the base class.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone is requested only on a phone-capable device. Each
	 * failure shows its own toast. On success SetRingtoneService does the work and reports back by
	 * broadcast.
	 */
	private void setAsRingtoneType(int trackIndex, int type) {
		boolean mounted = isExternalStorageMounted();
		if (mounted) {
			if (playlist != null) {
				AudioItem trackItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					trackItem = playlist.getItem(trackIndex);
				}
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						String typeName = getRingtoneTypeLabel(type);

						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG).show();
					} else {
						boolean hasTelephony = hasTelephony();
						// For example, a device whose phone type is NONE may still set
						// notification and alarm sounds, but a ringtone request stops here.
						boolean canSetFlag = hasTelephony ? true : (type != RingtoneManager.TYPE_RINGTONE);
						if (!canSetFlag) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", trackItem);
							intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeLabel(type);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each entry's item id is the track index and its group id is the action, so
	 * onContextItemSelected can recover both. The ringtone entry is added only on devices with
	 * telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}


			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(PERMISSION_REQUEST_RINGTONE,
						trackIndex, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(PERMISSION_REQUEST_NOTIFICATION,
						trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(PERMISSION_REQUEST_ALARM,
						trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE,
						trackIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The track index travels as the item id; an id of -1, or a group not listed below, goes
		// to the base class.
		final int groupId = item.getGroupId();
		final int trackIndex = item.getItemId();
		Intent intent;
		if (trackIndex != -1) {
			switch (groupId) {
				case MENU_GROUP_TRACK_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// The item is stored before showDialog, because onPrepareDialog reads
							// pendingAudioItem to start the lookup.
							pendingAudioItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				}
				break;
				case PERMISSION_REQUEST_RINGTONE: {
					// If settings writes are already allowed, the chain goes straight to the
					// storage permission step; otherwise it first sends the user to the settings
					// screen.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(PERMISSION_REQUEST_RINGTONE, trackIndex);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
						}
					}
				}
				break;
				case PERMISSION_REQUEST_NOTIFICATION: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
						}
					}
				}
				break;
				case PERMISSION_REQUEST_ALARM: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(PERMISSION_REQUEST_ALARM, trackIndex);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
						}
					}
				}
				break;
				case MENU_GROUP_SHARE: {
					if (shareMenuEnabled) {
						// A share intent is sent only when the playlist and the item both exist;
						// otherwise a toast explains which is missing.
						intent = null;
						String nowPlayingText = "";
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								nowPlayingText = getNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				}
				break;
				// Groups 14 and 15 both play the chosen track and log a play event.
				case 14:
				case 15: {
					playTrackAt(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio461437");
				}
				break;
				case 16: {
					// Group 16 pauses only when the service holds this playlist and the chosen
					// track is its current one; any other track is ignored.
					boolean handledLocally = false;
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						handledLocally = true;
					}
					if (handledLocally) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
				case 17: {
					// Group 17 stops under the same condition as group 16.
					boolean handledLocally = false;
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						handledLocally = true;
					}
					if (handledLocally) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
				case 18: {
					// Group 18 seeks to 0 and zeroes the cached size when the chosen track is the
					// active one. For any other track it zeroes the cached size only while the
					// cache service is bound. The list is redrawn only if one of these happened.
					boolean handledLocally = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							handledLocally = true;
						}
						if (handledLocally) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setSize(playlist.getUri(trackIndex), 0);
							}
						} else if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getUri(trackIndex), 0);
							handledLocally = true;
						}
						if (handledLocally) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				// Group 12 queues a download without autoplay, for downloadable items that are not
				// live streams, through the bound cache service or else through a DOWNLOAD intent.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								if (audioCacheService == null) {
									Intent cacheIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
									startService(cacheIntent);
								} else {
									audioCacheService.queueDownload(audioItem.uri);
								}
							}
						}
					}
				}
				break;
				// Group 13 cancels a download only while the cache service is bound; there is no
				// intent fallback.
				case 13: {
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
				}
				break;
				// Group 19 deletes the item from the cache, through the bound service or a DELETE
				// intent.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.TorteTro.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							} else {
								audioCacheService.deleteFromCache(audioItem.uri);
							}
						}
					}
				}
				break;
				// Group 11 downloads and then plays. The PLAY intent carries the track index,
				// player type 0, playlist id, manager prefix, optional title and a PendingIntent
				// that reloads the playlist file. Fresh request codes from IdGenerator keep each
				// PendingIntent distinct, since extras alone do not make two PendingIntents
				// differ.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								int requestCode = IdGenerator.next();

								Playlist playlist_ = playlist;
								String title = audioItem.title;

								Intent autoPlayIntent = new Intent("com.TorteTro.audio.action.PLAY", null, this, AudioService.class);

								autoPlayIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
								autoPlayIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
								if (playlist_ != null) {
									autoPlayIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", playlist_.id);
								}
								autoPlayIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX", Audio461437_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									autoPlayIntent.putExtra("com.TorteTro.extra.TITLE", title);
								}

								Intent loadIntent = Audio461437_PlaylistManager.newLoadIntent(this, "Audio461437_playlist.json");
								autoPlayIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

								PendingIntent pendingIntent = PendingIntent.getService(this,
										requestCode,
										autoPlayIntent,
										0);

								if (pendingIntent != null) {
									AudioCacheService audioCache = audioCacheService;
									if (audioCache == null) {
										Intent cacheIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(cacheIntent);
									} else {
										audioCache.download(audioItem.uri, false, true, pendingIntent);
									}

									getEventName();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Audio", "Play", "Audio461437");

								} else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
				default: {
					return super.onContextItemSelected(item);
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Every handled group reports the item as consumed.
		return true;
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, adds a remote item's URI
	 * after a space, and uses the URI alone when the title is empty. For example, title "T",
	 * artist "A", no album and year "Y" give "T (A, Y)". The result is always wrapped in
	 * listening_to, even when it is empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String programName = item.title;
			if (programName != null && programName.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					programName = programName + " (";
					if (haveArtist) {
						programName = programName + artist;
						if (haveAlbum) {
							programName = programName + ", " + album;
							if (haveYear) {
								programName = programName + ", " + year;
							}
						} else {
							if (haveYear) {
								programName = programName + ", " + year;
							}
						}
					} else {
						if (haveAlbum) {
							programName = programName + album;
							if (haveYear) {
								programName = programName + ", " + year;
							}
						} else {
							if (haveYear) {
								programName = programName + year;
							}
						}
					}
					programName = programName + ")";
				}

				boolean isStream = item.isRemote();
				if (isStream) {
					if (programName.length() > 0) {
						programName = programName + " ";
					}
					programName = programName + item.uri;
				}

				nowPlayingText = programName;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Reconciles cache records with the files on disk and with the player's state for every
	 * playlist track, off the main thread, and returns whether any record changed. It reads the
	 * playlist and both services through the activity field.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio461437 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean cacheChanged = false;

			// Nothing is checked without both a playlist and a cache service; the result is then
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = NetworkState.canUseCache();
				boolean isConnected = NetworkState.isConnected();
				int trackItemCount;
				AudioItem currentTrack;

				if (activity.audioService != null) {
					boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					if (playlistActive) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						// An empty item stands in as the current track when the service plays a
						// different playlist, so no track in this list counts as current.
						currentTrack = AudioItem.empty();
					}

					trackItemCount = activity.playlist.size();

					// The loop stops early once the task is cancelled. Rules per track: a
					// downloaded record whose file is missing, or whose cache use is disabled,
					// loses its flag. A DOWNLOADED state without the flag gains the flag if the
					// file exists, or else drops to NONE.
					for (int i = 0; i < trackItemCount && !isCancelled(); ++i) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrentTrack = trackItem.isSameTrack(currentTrack);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileAvailable = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
												&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
											fileAvailable = true;
										}
									}
									if (!fileAvailable) {
										activity.audioCacheService.setDownloaded(uri, false);
										cacheChanged = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileAvailable = false;
										if (cacheEnabled) {
											if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
													&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
												fileAvailable = true;
											}
										}
										if (fileAvailable) {
											activity.audioCacheService.setDownloaded(uri, true);
										} else {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										cacheChanged = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED records are queued again only while connected. A PLAYING
								// or STREAMING record for a track that is not the active current
								// one is set to STOPPED.
								if (isConnected && cacheState == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable()) {
										if (!trackItem.type.isLiveStream()) {
											activity.audioCacheService.queueDownload(trackItem.uri);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playlistActive || !isCurrentTrack) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}
							// The active current track takes its state from the service: STREAMING
							// or PLAYING while playing, PAUSED while paused. Any other player
							// state leaves it unchanged.
							if (playlistActive && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									cacheChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the file checks run; no player states
					// are touched.
					trackItemCount = activity.playlist.size();
					currentTrack = null;

					for (int i = 0; i < trackItemCount && !isCancelled(); ++i) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileAvailable = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
												&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
											fileAvailable = true;
										}
									}
									if (!fileAvailable) {
										activity.audioCacheService.setDownloaded(uri, false);
										cacheChanged = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileAvailable = false;
										if (cacheEnabled) {
											if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
													&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
												fileAvailable = true;
											}
										}
										if (fileAvailable) {
											activity.audioCacheService.setDownloaded(uri, true);
										} else {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return cacheChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean cacheChanged = (Boolean) result;
			// The list is redrawn only when the task finished normally and reported a change.
			if (!isCancelled() && cacheChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service holds this activity's playlist, so another list's
	 * playback never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent.getStringExtra("com.TorteTro.extra.STATE");
				intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
				// The state extra must name an AudioService.PlayerState constant; valueOf throws
				// otherwise.
				switch (AudioService.PlayerState.valueOf(playerStateName)) {
					// Preparing takes the title from the service, shows the pause button, stops
					// the blink and resets the seek bar and time to 0.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					}
					break;
					// Playing goes through updatePlaybackState, which also restarts the one-second
					// progress updater.
					case Playing: {
						updatePlaybackState();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
					}
					break;
					// Stopped resets position and buttons and blanks the title, unless the title
					// already reads no_track.
					case Stopped: {
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
					default:
						break;
				}

				// Redrawn after every state change so the rows can reflect the new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar to the broadcast position and formats the same value for the time
				// label.
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
				}
			} else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the player is stopped and a real title is
				// showing, the new text is replaced by a blank.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlayerState playerState = audioService.getState();
						if (playerState == AudioService.PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}

				setTrackTitle(nowPlayingText);
			} else if (!"com.TorteTro.broadcast.TRACK_CHANGED".equals(action)
					&& "com.TorteTro.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Carries the service's current track position and player state over to a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.logState();
				// The index is worked out only when the service's playlist differs from the
				// activity's current one yet is the same playlist as the new one; a different
				// playlist returns without touching the service.
				if (!svcPlaylist.isEqualTo(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it points at the service's current item.
					// Otherwise the current item is searched for in the new playlist by item and
					// then by URI, and -1 is left when the service has no item.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							index = newPlaylist.indexOf(trackItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(trackItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied across, and the service then switches to the new
				// instance starting at position 0, whether or not it had a playlist before.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded playlist replaces the activity's copy, a
	 * failed load starts an expansion, and an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.TorteTro.Audio461437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean syncPlayer = false;
				// Decided before the playlist is replaced, by comparing the service's playlist
				// with the old one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					syncPlayer = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist_ = Audio461437_PlaylistManager.getLastPlaylist();
				if (playlist_ != null) {
					playlist = playlist_;
					// The stored modes override whatever the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded copy is written back to the file; the expanded branch skips this
					// because its intent already asked the manager to save after expanding.
					savePlaylistToFile();

					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackState();

					// The blink resumes when the service is paused on this playlist.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.TorteTro.Audio461437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.TorteTro.Audio461437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncPlayer = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					syncPlayer = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist_ = Audio461437_PlaylistManager.getLastPlaylist();
				if (playlist_ != null) {
					playlist = playlist_;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Runs even when the manager's slot is empty, so the progress indicator never
				// stays up after an expansion result.
				hideRefreshIcon();
			} else if (!"com.TorteTro.Audio461437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.TorteTro.Audio461437.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshIcon();
						}
						break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Stores the request first, because the permission dialog answers asynchronously. Without
	 * WRITE_EXTERNAL_STORAGE it shows a rationale or requests the permission directly, using the
	 * type as the request code. With the permission already granted it sets the sound at once and
	 * clears the request.
	 */
	private void requestStoragePermissionAndSet(final int type, final int trackIndex) {
		this.pendingPermissionType = type;
		this.pendingPermissionTrack = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio461437.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
				case PERMISSION_REQUEST_RINGTONE:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingPermissionType = -1;
			this.pendingPermissionTrack = -1;
		}
	}

	/**
	 * Empty or null messages are dropped; otherwise the shared toast is updated and shown.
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

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this playlist to the service and plays its current index, or index 0
			// without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.TorteTro.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio461437");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service while it holds this playlist. Otherwise
				// they only move the local cursor and redraw the list, without starting playback.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// for the new mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with
				// a toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					}
					break;
					case ONE_TRACK: {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					}
					break;
					case ALL_TRACKS: {
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					}
					break;
				}
			}
		}
	}

	/**
	 * Shuffling the local playlist comes first. The service's playlist is reshuffled only when its
	 * order differs from the local one or no local playlist exists, so a shared instance is not
	 * shuffled twice. The mode is then committed synchronously to preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean different = false;
				if (playlist != null) {
					if (!svcPlaylist.hasSameOrder(playlist)) {
						different = true;
					}
				} else {
					different = true;
				}
				if (different) {
					svcPlaylist.shuffle();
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

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only recolors the button and keeps its drawable; the other cases reset the drawable
	 * and use the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton image = findViewById(R.id.indicator_shuffle);
		if (image != null) {
			switch (shuffleMode) {
				case SHUFFLE: {
					image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case SEQUENTIAL: {
					image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default: {
					image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Updates the service, the local playlist, the indicator and preferences, in that order; the
	 * toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (repeatMode) {
				case ONE_TRACK: {
					image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ALL_TRACKS: {
					image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case OFF: {
					image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default: {
					image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onTrackClick(int index) {
		// Negative indices from the adapter are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio461437");
	}

	/**
	 * True whenever the service holds the same playlist as this activity, whether it is playing,
	 * paused or stopped; false when either side is missing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return false;
	}

	/**
	 * With the menu item present, the progress view expands now and the flag is cleared. Without
	 * it, the flag stays set so that onCreateOptionsMenu expands the view later.
	 */
	private void showRefreshIcon() {
		refreshVisible = true;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

			refreshVisible = false;
		}
	}

	private void hideRefreshIcon() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshVisible = false;
	}

	/**
	 * Both start equal and are recomputed in applyThemeColor from the theme or the toolbar accent.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Mirrors the title label's text; it is saved across recreation and compared against no_track
	 * in several places.
	 */
	private String statusText;

	@Override
	protected void onToolbarSwatchReady(int mainColor, int accentColor) {
		// A main color of -1 means no swatch color, so the control bar background is changed only
		// for a real color.
		if (mainColor != -1) {
			toolbarColor = mainColor;
			LinearLayout columnLayout = findViewById(R.id.music_controls);
			if (columnLayout != null) {
				columnLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(accentColor);
	}

	/**
	 * An accent of -1 takes the primary color of the toolbar theme. The inactive color is derived
	 * from the active one through the theme; when no toolbar theme resolves, both colors stay
	 * equal. Play, pause, prev, next, title and times get the active color, and shuffle and repeat
	 * the inactive one.
	 */
	private void applyThemeColor(int accentColor) {
		if (accentColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			activeColor = accentColor;
		}

		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		ImageView image = findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}

		TextView time = findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(activeColor);
		}
		image = findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		time = findViewById(R.id.time_total);
		if (time != null) {
			time.setTextColor(activeColor);
		}
	}

	private void restoreScrollPosition() {
		// Reads the row saved by saveScrollPosition from the activity's own preferences, or row 0
		// when none was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, so row 0 is stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing and the service holds this playlist, and
		// exactly one of the two buttons is visible whenever both exist.
		boolean isPlaying = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The same listener serves OK and Cancel, so callers tell them apart by the button id passed
	 * to onClick.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(Audio461437.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}


	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		int resId;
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

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// From API 23 writing system settings needs a user grant; earlier versions allow it.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as phone-capable; only phone type NONE returns false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Creates the adapter on first call and later swaps in the new playlist, then restores the
	 * scroll row. With a service present, it handles autoplay.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461437));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// A requested track plays only when the service is stopped, or paused on another
			// playlist. A service already playing is never interrupted. autoPlayTrack is cleared
			// either way.
			if (autoPlayTrack >= 0) {
				boolean sameAsService = false;
				Playlist service_playlist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(service_playlist)) {
					sameAsService = true;
				}
				boolean needsSync = false;

				if (audioService.isStopped()) {
					needsSync = true;
				} else if (audioService.isPaused()) {
					if (!sameAsService) {
						needsSync = true;
					}
				}

				if (needsSync) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending track 0 request nothing more happens; otherwise the same
				// stopped-or-paused-elsewhere rule decides whether track 0 plays.
				if (!autoPlayPending) {
					return;
				}

				boolean sameAsService = false;
				Playlist service_playlist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(service_playlist)) {
					sameAsService = true;
				}
				boolean needsSync = false;

				if (audioService.isStopped()) {
					needsSync = true;
				} else if (audioService.isPaused()) {
					if (!sameAsService) {
						needsSync = true;
					}
				}

				if (needsSync) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Sets the index, then reads the item through the adapter, so nothing is sent without an
	 * adapter item or a service. The service gets this playlist, position 0 and no auto-resume,
	 * then a PLAY intent with the index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);
				startService(intent);

				// A null titleView makes updatePlaybackState take the title from the service
				// again.
				titleView = null;

				// If the service is not yet connected, the same play intent is used to bind;
				// otherwise the controls are refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackState();
				}
			}
		}
	}

	/**
	 * With the service holding this playlist, it enables the seek bar, sets its maximum to the
	 * duration, shows position and total time, and starts the one-second updater while playing.
	 * Otherwise it resets everything to the no-track state.
	 */
	private void updatePlaybackState() {
		SeekBar.OnSeekBarChangeListener seekListener;
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					int currentPosition = 0;

					seekBar.setMax(duration);
					// The title is replaced only when no title view is cached, no title was set,
					// or the title still reads no_track, so an error message shown earlier
					// survives.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					currentPosition = audioService.getCurrentPosition();
					// A position of -1 counts as unknown and shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// User drags seek the service only while it holds this playlist, but the time
				// label follows the drag either way.
				seekListener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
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
				};
				seekBar.setOnSeekBarChangeListener(seekListener);

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * pendingTask and pendingAudioItem are non-null only while a lookup runs; the trackInfo
	 * strings hold the last result shown and are saved across recreation.
	 */
	TrackInfoTask pendingTask;
	AudioItem pendingAudioItem;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Task callbacks may arrive off the main thread, so everything after clearing the pending
	 * state is posted to the handler, including closing the progress dialog and opening the info
	 * dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingAudioItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					String title = null;
					String album = null;
					String artist = null;
					String year = null;
					String shoutcast = null;
					String description = null;
					// File tags are used only for items that are not live streams; live streams
					// take album, artist and year from empty info.
					TrackInfo2 tags = (info != null && !item.type.isLiveStream()) ? info : TrackInfo2.empty();
					// A live stream with real info puts the station title, a blank line and the
					// song title in the title field. For example "Radio" and "Tune" become
					// "Radio", a blank line, then "Tune". Its listener statistics fill the stream
					// section.
					if (item.type.isLiveStream() && info != null && info != TrackInfo2.empty()) {
						String nl = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							title = item.title + nl;
							title += nl + info.getSongTitle();
						} else {
							title = item.title;
						}

						// A non-zero status shows online; zero shows offline.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						// A file's own title, if it has one, replaces the item title.
						title = tags.getSongTitle().length() > 0 ? tags.getSongTitle() : item.title;
						shoutcast = "";
					}
					album = tags.album;
					artist = tags.artist;
					year = tags.year;
					description = item.description;

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoAlbum = album;
					trackInfoArtist = artist;
					trackInfoYear = year;
					trackInfoDescription = description;
					// The scroll offset is reset so a newly opened dialog starts at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Managed dialog ids; they share values with the permission codes but live in separate id
	 * spaces.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Saved and restored under "LastBad7Html"; isNewHtml compares live-stream URIs against it.
	 */
	volatile String lastBadHtml;

	private boolean isNewHtml(String html) {
		// False for a null URI or one equal to lastBadHtml; in either case a live stream gets
		// empty info without a network lookup.
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Each run shows the current position and posts itself again after 1000 ms while the service
	 * is playing; once playback stops, the chain ends until updatePlaybackState starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Set in onCreate; all receiver registration and removal goes through this local manager, so
	 * only in-app broadcasts reach them.
	 */
	private LocalBroadcastManager broadcastManager;

}
