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

import java.io.File;
import java.io.IOException;

public class Audio589033 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
															PlaylistAdapter.ContextMenuListener
{
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
	 * instance state and compared against the "no track" string to decide whether a service title
	 * may replace it.
	 */
	private String statusText;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every caller
	 * null-checks it because it stays null until the bind completes.
	 */
	private AudioService playerService;
	/**
	 * Registered in onStart only while null and unregistered and nulled in onStop, so null doubles
	 * as "not registered".
	 */
	private AudioServiceReceiver stateReceiver;
	private boolean cacheBound;
	/**
	 * Set when cacheConnection connects; download, delete and cancel actions fall back to
	 * start-service intents, or do nothing, while it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private Audio589033.PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a background scan does not outlive the visible activity.
	 */
	private Audio589033.CacheSyncTask cacheTask;
	/**
	 * Inflated when the track info dialog is first created; onPrepareDialog fills its child views
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description; saved in onSaveInstanceState, restored in
	 * onCreate, reset to 0 for new info and applied by a posted scrollTo after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Filled by storeTrackInfo and read by onPrepareDialog; a null or empty value hides that
	 * section of the info dialog, except the title, which falls back to a "no title" string.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose info is being fetched: set by the track-info context item, consumed when the
	 * status dialog is prepared, and cleared when info arrives, on cancel, on asset errors and in
	 * onDestroy. A non-null value is saved so recreation reopens the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; cancelled with interruption when the status dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared against a live stream's URI by isDifferentFromLastHtml; when they match, no fetch
	 * is started and empty info is shown instead. It survives recreation through the
	 * "LastBad7Html" key.
	 */
	volatile String lastHtml;
	/**
	 * True when the track resource arrays need the playlist manager; it selects the load, expand
	 * and save paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are available; onCreate
	 * sets it false and every use clears it.
	 */
	private boolean autoPlayFirst;
	
	// Custom non-configuration data
	private boolean retainingConfig;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// State
	private MenuItem refreshItem;
	/**
	 * Pending request to spin the refresh action; set when no menu item exists yet so
	 * onCreateOptionsMenu can start it later, and saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh menu item is kept; it follows playlistExpandable, so fixed playlists
	 * have no refresh action.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog should be up; OK and cancel clear it, and onPrepareDialog fills
	 * the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means the app name id has not been resolved yet.
	 */
	int appNameId = -1;
	/**
	 * Ringtone kind (REQUEST_CODE_RINGTONE, _NOTIFICATION or _ALARM) or -1, carried with
	 * pendingTrackIndex across the settings screen and the permission prompt; every completed or
	 * refused attempt resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The activity's own playlist; replaced by manager broadcasts, or by the service's matching
	 * instance when the service connects.
	 */
	private Playlist playlist;
	/**
	 * bindRequested stops onStart from issuing a second bind while one is pending; onStop resets
	 * both after unbinding.
	 */
	private boolean serviceBound, bindRequested;
	private AudioCacheApi connectionHelper;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast so quick repeated toggles replace the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting colour until applyColorTheme replaces it; accent tints the transport controls and
	 * time labels.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * These four flags gate the ringtone, notification, alarm and share entries of the track
	 * context menu and their handlers.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean  alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Controls whether the share item is kept in the options menu and pinned as an action.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blinker tick so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkState = false;
	/**
	 * The REQUEST_CODE values double as pendingRingtoneType and as permission request codes, which
	 * lets onRequestPermissionsResult map a grant back to the ringtone kind.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;
	/**
	 * Ids for the managed dialogs created in onCreateDialog and refreshed in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_STATUS = 3;
	/**
	 * Bound to the thread that constructs the activity; dialog work is posted to it so it runs
	 * after the current callback returns.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, or -1 for none; consumed once by
	 * onServiceConnected or refreshTrackList, whichever finds both service and playlist ready.
	 */
	private int autoPlayTrackIndex = -1;
	// State that is not saved in instance state bundle
	private static boolean isFirstLaunch = true;

	/**
	 * Connects the player service and reconciles the activity's playlist with the service's
	 * playlist before applying any pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName cn, IBinder service)
		{
			// The binder carries a reference to the service; get() can yield null, so later steps
			// null-check playerService.
			playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs before reconciliation, so it shows the service's state only if it already holds
			// this playlist, and otherwise resets to "no track".
			syncPlaybackUi();

			// Start blinking clock if paused
			if (playerService != null && isQueueCurrent())
			{
				// A paused service shows a blinking time label immediately after reconnecting.
				if (playerService.getState() == AudioService.PlayerState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			// Three outcomes: an empty service receives this playlist; a service holding the same
			// playlist has its instance adopted so activity and service share one current index
			// and state; a service playing another list is left alone.
			if (playlist != null && playerService != null)
			{
				Playlist servicePlaylist = playerService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;
					playerService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Adopting the service's object instead of pushing ours keeps its current
					// index and player state.
					playlist = servicePlaylist;
					playerService.startPosition = 0;
					playerService.setAutoResume(false);

					// The adapter exists only once refreshTrackList has run, which may still be
					// waiting on the manager broadcast.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A requested index wins over "play first", and both are cleared so a later
				// reconnect does not restart playback.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Icons are refreshed after reconciliation; the saved preference usually decides the
			// mode, with playlist and service as fallbacks.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName cn)
		{
			// Only the flag is cleared; playerService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Connects the cache service and selects the shared cache file, then asks it to mergeAndDelete
	 * the per-activity cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName cn, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio589033_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName cn)
		{
			cacheBound = false;
			// The helper is dropped whenever the cache service disconnects.
			connectionHelper = null;
		}
	};

	/**
	 * Each tick flips the current-time label's visibility; it is started when playback pauses and
	 * stopped by resetBlink, which also makes the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkState)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Polls the service once a second; it re-posts itself only while the service reports playing,
	 * so polling ends on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (playerService != null && seekBar != null)
			{
				int position = playerService.getCurrentPosition();

				// -1 means the service has no position, so the label shows 0:00 instead of a
				// formatted time.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (playerService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the three broadcast receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio589033_activity_title);

		// Inflate music controls manually
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();

			if (controls == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Each control is looked up once and cached, and missing views are tolerated because
		// layouts may omit them.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The RecyclerView is required; it gets a vertical LinearLayoutManager that
		// saveListPosition and restoreListPosition later use.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved lazily; -1 means not looked up yet.
		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		// Restore custom instance data
		boolean wasShowingTrackInfo = false;

		// A non-null pendingItem means an info fetch was in flight, so it counts as showing info,
		// which selects a max age of 0 for the playlist load below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
			{
				wasShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Restores the deferred refresh animation and menu flags so the rebuilt menu matches
			// the previous instance.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get auto-play track index from intent
		Intent intent = getIntent();

		if (intent != null)
		{
			// -1 when the extra is absent, meaning no auto-play.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// Get playlist from the playlist manager service
		if (Audio589033_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array
						.Audio589033_track_types, R.array.Audio589033_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already running keeps the refresh spinner going in the new instance.
			if (Audio589033_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio589033_track_types,
					R.array.Audio589033_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Normally 86400000 ms (24 hours); 0 is passed instead when the info dialog is
				// showing or was being fetched.
				long maxAgeMillis = !showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L;
				loadPlaylistFromService(maxAgeMillis);
			}
			else
			{	// If not expandable, build it here because the manager service isn't needed
				// A fixed playlist is built here from four parallel resource arrays, using the
				// saved shuffle and repeat modes, and refreshTrackList attaches it to the list at
				// once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio589033/playlist_15";
				Playlist.PlaylistExpander arrayBuilder = builder.addTracks(this, R.array.Audio589033_track_files,
						R.array.Audio589033_track_titles, R.array.Audio589033_track_descriptions,
						R.array.Audio589033_track_types);
				arrayBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				arrayBuilder.shuffleMode = getShuffleMode();
				arrayBuilder.repeatMode = getRepeatMode();
				arrayBuilder.ownerClassName = getClass().getName();
				playlist = arrayBuilder.build();
				refreshTrackList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyColorTheme derive the accent from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * Builds a managed dialog once per id; onPrepareDialog refreshes it before each showing, and
	 * removeDialog discards it so the next showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Kept in a field because onPrepareDialog and onSaveInstanceState both look up
				// views inside it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear the flag so a recreated activity does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case DIALOG_TRACK_STATUS:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{   // Cancel AsyncTask
						// Cancelling the progress dialog interrupts the fetch, forgets the pending
						// item and discards the dialog so the next request gets a new one.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_STATUS);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * For the info dialog it copies the stored strings into the views; for the status dialog it
	 * starts the fetch that matches the pending item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Every section has a heading, a divider line and a text view, and all three are
				// shown or hidden together depending on whether that string is non-empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (text != null)
					{
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the description is laid out,
							// restoring the offset saved before recreation.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id
									.scrollview);

							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}

				break;
			}

			case DIALOG_TRACK_STATUS:
			{
				// Captured in a final local so the listeners below keep the item even after
				// pendingItem is cleared.
				final AudioItem item = pendingItem;

				if (item != null)
				{
					// Live streams use TrackLoader, assets use AssetInfoTask on a file descriptor,
					// and every other URI uses StreamInfoTask.
					if (item.type.isLiveStream())
					{
						// The same live URI as lastHtml skips the network fetch and shows empty
						// info.
						if (isDifferentFromLastHtml(item.uri))
						{
							pendingItem = item;
							TrackInfoTask.Listener summary = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(TrackInfo2 trackInfo)
								{
									showTrackInfo(item, trackInfo);
								}
							};
							// STREAM
							TrackLoader loader = new TrackLoader(summary);
							infoTask = loader;
							loader.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoTask.Listener summary = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackInfo2 trackInfo)
							{
								showTrackInfo(item, trackInfo);
							}
						};

						if (item.isAsset())
						{   // ASSET
							AssetInfoTask assetTask = new AssetInfoTask(summary);
							infoTask = assetTask;
							String path;

							try
							{
								path = item.uri;
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
								// null or empty folder opens the uri as it stands, and with no
								// playlist a fixed subfolder is used.
								String subfolder = (playlist != null) ? playlist.folder : "Audio589033/playlist_15";

								if (subfolder != null && !"".equals(subfolder))
								{
									String separator = "/";
									path = subfolder + separator + path;
								}

								AssetFileDescriptor descriptor = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[]{descriptor});
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, pending state is cleared and
								// empty info is still shown, posted so it runs after this prepare
								// call finishes.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
								}
							}
						}
						else
						{   // LOCAL OR ONLINE
							StreamInfoTask streamTask = new StreamInfoTask(summary);
							infoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With nothing to fetch, dismissal is posted instead of run inside prepare.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_TRACK_STATUS);
							}
						});
					}
				}

				break;
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing a max age; the outcome arrives as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFromService(long maxAgeMillis)
	{
		Intent intent = new Intent(ACTION_LOAD, null, this, Audio589033_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		startService(intent);
	}

	/**
	 * Turns fetched info into the dialog strings.
	 */
	private void storeTrackInfo(AudioItem pendingItem, TrackInfo2 trackInfo)
	{
		String shoutcast;
		TrackInfo2 tags = (trackInfo != null && !pendingItem.type.isLiveStream()) ? trackInfo : TrackInfo2.empty();

		// TrackInfo2.empty() is compared by identity, as a marker for "no info". An equal but
		// distinct object would take the first branch. Only a live stream gets the status block.
		if (pendingItem.type.isLiveStream() && trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			// Example: item title "Radio" and song "Tune" give "Radio", two line separators, then
			// "Tune"; with no song the item title stands alone.
			String newLine = System.getProperty("line.separator");

			if (trackInfo.getSongTitle().length() > 0)
			{
				trackInfoTitle = pendingItem.title + newLine + newLine + trackInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = pendingItem.title;
			}

			// The status block has five lines (online or offline from status != 0, current and
			// unique listeners, peak, max, bitrate), with no separator after the last.
			StringBuilder builder = new StringBuilder();
			builder.append(getString(trackInfo.status != 0 ? R.string
					.metadata_status_online : R.string.metadata_status_offline)).append(newLine);
			builder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
					trackInfo.uniqueListeners)).append(newLine);
			builder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
					.append(newLine);
			builder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(newLine);
			builder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
			shoutcast = builder.toString();
		}
		else
		{
			// Files prefer their tag title and fall back to the playlist title; they get no status
			// block.
			trackInfoTitle = (tags.getSongTitle().length() > 0) ? tags.getSongTitle() : pendingItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year come from a file's metadata; for a live stream they are cleared,
		// so those dialog sections stay hidden.
		trackInfoArtist = tags.artist;
		trackInfoAlbum = tags.album;
		trackInfoYear = tags.year;
		// The description always comes from the playlist item, never from tags.
		trackInfoDescription = pendingItem.description;
	}

	/**
	 * Clears fetch state at once, then posts the dialog swap to the handler so it runs on that
	 * thread after the current callback.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Order matters: the progress dialog is removed and the strings stored before
					// the info dialog is shown and prepared from them.
					removeDialog(DIALOG_TRACK_STATUS);
					storeTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	private static boolean isStorageMounted()
	{
		// Ringtone setting needs external storage in the mounted state; read-only or absent
		// storage fails this check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation()
	{
		// Without a menu item yet, remember to start the animation once the menu is created
		if (refreshItem == null)
		{
			refreshAnimating = true;
		}
		else
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			// Clears the flag even without a menu item, so a later menu build does not restart the
			// spinner.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Records the text first so it is saved even when the title view is not available yet.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Caches the view on first successful lookup; onStop does not clear this cache.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * The pause button shows only when playback is active and the service holds this playlist;
	 * example: a service playing another list shows the play button here.
	 */
	private void updatePlayButtons(boolean haveCurrent)
	{
		boolean hasCurrent = (haveCurrent && isQueueCurrent());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (hasCurrent)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (hasCurrent)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private boolean isDifferentFromLastHtml(String url)
	{
		// A null URL counts as not different, so no fetch starts for it.
		return url != null && !url.equals(lastHtml);
	}

	/**
	 * One listener serves both buttons, so each caller switches on which button was pressed.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create().show();
	}

	private SharedPreferences getPrefs()
	{
		// Holds REPEAT_MODE and PLAYLIST_MODE; the list position goes to the activity's own
		// getPreferences file instead.
		return getSharedPreferences("com.TorteTro.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * -1 derives the accent from the toolbar theme's primary colour, keeping the previous accent
	 * if the theme attribute is unresolved; the secondary colour comes from the same theme or
	 * equals the accent.
	 */
	private void applyColorTheme(int color)
	{
		if (color == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeResId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}

		secondaryColor = accentColor;

		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeResId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
		}

		// Accent goes on the transport buttons and text; secondary goes on the shuffle and repeat
		// indicators.
		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * A missing key yields OFF; valueOf needs the stored text to be an exact constant name.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist
					.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	/**
	 * The saved preference decides; playlist, service and OFF are fallbacks reached only when
	 * preferences return null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (playerService != null)
			{
				repeatMode = playerService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void showToast(String text)
	{
		// Empty text shows nothing.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * OFF is drawn in the muted secondary colour, while ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the accent colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to service and playlist, redraws the icon, then commits it synchronously so
	 * getRepeatMode reads it back immediately.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (playerService != null)
		{
			playerService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			// A missing key yields SEQUENTIAL.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist
					.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (playerService != null)
			{
				shuffleMode = playerService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * SHUFFLE keeps whatever drawable is present and only switches it to the accent colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// Switching to SEQUENTIAL only changes the mode field here; no reordering happens in this
		// method.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (playerService != null)
		{
			servicePlaylist = playerService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ||
																!servicePlaylist.hasSameOrder(playlist)))
			{   // Shuffle the service playlist only if its tracks differ from the activity's playlist
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Committed synchronously because getShuffleMode reads the preference first.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * The gate for all UI mirroring and transport intents: both objects must exist and the service
	 * must hold this playlist.
	 */
	private boolean isQueueCurrent()
	{
		return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
	}

	private void syncPlaybackUi()
	{
		// Looked up afresh on every sync because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null)
		{
			return;
		}

		// When the service is missing or busy with another list, everything resets to "no track"
		// and the list redraws to drop play indicators.
		if ((playerService == null) || !isQueueCurrent())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		if (!playerService.hasTrack())
		{
			seekBar.setProgress(0);
		}
		else
		{
			seekBar.setMax(playerService.getDuration());

			// A service title replaces the label only when no meaningful title is shown, so error
			// or custom text is not overwritten.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string
																									.no_track)))
			{
				setTrackTitle(playerService.getNowPlayingText());
			}

			int position = playerService.getCurrentPosition();

			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = playerService.getDuration();

			if (duration != -1)
			{
				setTotalTime(TimeFormatter.format(duration));
			}
			else
			{
				setTotalTime("0:00");
			}

			// Starts the once-a-second poll only while playing.
			if (playerService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}

		// A new listener is set on each sync; user drags seek the service only when it holds this
		// playlist, but the time label always follows the thumb.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
			{
				if (fromUser && playerService != null)
				{
					if (isQueueCurrent())
					{
						playerService.seekTo(progress);
					}

					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seek)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seek)
			{
			}
		});
		updatePlayButtons(playerService.isPlaying());
	}

	/**
	 * Stores a new playlist with this activity's id and modes as the manager's loaded playlist,
	 * then sends EXPAND with the four resource array ids; the manager saves after expanding and
	 * reports back with PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		// Call manager service to expand playlist on background thread
		Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio589033_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio589033/playlist_15";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio589033_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio589033_track_files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio589033_track_titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio589033_track_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio589033_track_types);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		// Spin progress while expanding
		startRefreshAnimation();
	}

	/**
	 * The playlist is handed over through the manager's static slot before the SAVE intent is
	 * sent, so the service finds it when the intent arrives.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(ACTION_SAVE, null, this, Audio589033_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio589033_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Example: title "Song", album "A", artist "B" and no year give "Song (A, B)"; a remote item
	 * then gets a space and its URI, and a titleless item uses its URI alone.
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		String result = "";

		if (item != null)
		{
			String name = item.title;

			if (name != null && name.length() > 0)
			{   // Album, artist and year are appended in parentheses when present
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				boolean hasDetails = (hasAlbum || hasArtist || hasYear);

				if (hasDetails)
				{
					name += " (";

					if (hasAlbum)
					{
						name += album;

						if (hasArtist)
						{
							name += ", " + artist;
						}

						if (hasYear)
						{
							name += ", " + year;
						}
					}
					else if (hasArtist)
					{
						name += artist;

						if (hasYear)
						{
							name += ", " + year;
						}
					}
					else if (hasYear)
					{
						name += year;
					}

					name += ")";
				}

				result = name;
				boolean addPath = item.isRemote();
				String path = item.uri;
				if (addPath)
				{
					if (result.length() > 0)
					{
						result += " ";
					}

					result += path;
				}
			}
			else
			{   // Return path if no title
				String path = item.uri;

				if (path != null && path.length() > 0)
				{
					result = item.uri;
				}
			}
		}

		// The result is always wrapped in the listening_to format, even when the inner text is
		// empty.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Moves the playlist cursor, then, when the adapter has the item and a service is bound, hands
	 * this playlist to the service and starts playback at that index.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
		{
			item = adapter.getItem(trackIndex);
		}

		if (item != null && playerService != null)
		{
			playerService.setPlaylist(playlist);
			playerService.startPosition = 0;
			playerService.setAutoResume(false);
			// The service is first given this playlist, with auto-resume off, and then told which
			// index to play.
			Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			
			startService(intent);

			// Reset cached UI references
			trackTitleView = null;

			// A missing bind is made with the same play intent; once connected, onServiceConnected
			// syncs the UI.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				syncPlaybackUi();
			}
		}
	}

	private void resetBlink()
	{
		// Stops only once the label is known, so the label is never left hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int colorAccent)
	{
		// -1 means no swatch colour; otherwise it becomes the controls' background, and the accent
		// is applied in either case.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout div = (LinearLayout) findViewById(R.id.music_controls);

			if (div != null)
			{
				div.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(colorAccent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/** Called when the activity is paused. */
	@Override
	public void onPause()
	{
		super.onPause();
		// The first visible row is stored on every pause so refreshTrackList can scroll back to
		// it.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists only: an EXPANDED status triggers a new expansion and SAVED a
		// load with a 24-hour max age; other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio589033_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFromService(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Called when the activity will start interacting with the user. */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save custom instance data
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is written only while the info dialog is showing; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/** Called when the activity is becoming visible to the user. */
	@Override
	public void onStart()
	{
		super.onStart();
		// The player type preference is re-read each time the screen becomes visible.
		streamMode = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent and player type 0; bindRequested prevents a duplicate bind
		// while the first is pending.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null, and onStop unregisters and nulls
		// it, keeping registrations balanced.
		if (stateReceiver == null)
		{
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_CHANGED);
			filter.addAction(BROADCAST_TRACK_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();

			if (stateReceiver != null)
			{
				localBroadcastManager.registerReceiver(stateReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the bind completes, so it usually shows the reset "no track" state until
		// onServiceConnected syncs again.
		syncPlaybackUi();
	}

	/** Called when the activity is no longer visible to the user. */
	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable)
		{
			if (!Audio589033_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds only after a completed bind; both flags are reset so the next onStart binds
		// again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (stateReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped so the next onStart looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/** Called when an activity is destroyed. */
	@Override
	public void onDestroy()
	{
		// Any running fetch is interrupted and references are dropped before the superclass tears
		// the activity down.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		playerService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio589033_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, the share item is pinned as an action with its icon; otherwise
		// it is removed.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a deferred spinner request
		// starts once the item exists.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Items that set consumed are handled here; the rest, including both shuffle items, are also
	 * passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;

		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (playerService != null)
				{
					Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(stopIntent);
				}

				consumed = true;
				break;
			}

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

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}

				break;
			}

			case R.id.refresh:
			{
				// Saves the scroll position, starts an expansion with the spinner, then logs the
				// event.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio589033");
				consumed = true;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}

			case R.id.share:
			{
				String fullText = "";

				// Prefers the service's now-playing text, skipping the "no track" string, and
				// appends the URI of a remote current item; otherwise it builds text from this
				// playlist's current item.
				if (playerService != null && playerService.hasTrack())
				{
					String trackTitle = playerService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals
							(getString(R.string.no_track)))
					{
						fullText = getString(R.string.listening_to, trackTitle);
					}

					// Service can have custom data in "now playing" text. 
					AudioItem currentItem = playerService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote())
					{
						if (fullText.length() > 0)
						{
							fullText += " ";
						}

						fullText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					fullText = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Falls back to naming the app when no track text is available.
				String shareText = fullText.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : fullText;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				consumed = true;
				break;
			}

		}

		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the current shuffle and repeat modes each time the
		// menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();

			if (submenu != null)
			{
				item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id
						.shuffle_mode_off : R.id.shuffle_mode_on);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();

			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ALL_TRACKS:
					{
						menuItemId = R.id.repeat_mode_all;
						break;
					}

					case ONE_TRACK:
					{
						menuItemId = R.id.repeat_mode_single;
						break;
					}

					default:
					{
						break;
					}
				}

				item = submenu.findItem(menuItemId);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the ringtone kind chosen earlier; a grant continues with the track
		// index saved in pendingTrackIndex.
		switch (requestCode)
		{
			case REQUEST_CODE_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case REQUEST_CODE_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case REQUEST_CODE_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// Pending values are cleared after any result, granted or not.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int viewId = view.getId();

		switch (viewId)
		{
			case R.id.play:
			{
				// Hands this playlist to the service and plays its current index, or 0 without a
				// playlist.
				if (playerService != null)
				{
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;
					Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					
					intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio589033");
				}

				break;
			}

			case R.id.pause:
			{
				if (playerService != null)
				{
					Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this,
							playerService.getClass());
					startService(pauseIntent);
				}

				break;
			}

			case R.id.stop:
			{
				if (playerService != null)
				{
					Intent stopIntent = new Intent(playerService.getStopAction(), null, this,
							playerService.getClass());
					startService(stopIntent);
				}

				break;
			}

			case R.id.prev:
			{
				// With the service on this list, the service moves; otherwise only the activity's
				// cursor moves and the list redraws.
				if (isQueueCurrent())
				{
					Intent prevIntent = new Intent(playerService.getPreviousAction(), null, this,
							playerService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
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

				break;
			}

			case R.id.next:
			{
				if (isQueueCurrent())
				{
					Intent nextIntent = new Intent(playerService.getNextAction(), null, this,
							playerService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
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

				break;
			}

			case R.id.indicator_shuffle:
			{
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

				break;
			}

			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
				// step.
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
								.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
								.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
					{
						break;
					}
				}

				break;
			}
		}
	}

	@Override
	public void onTrackClick(int index)
	{
		// A negative index means no row, so the click is ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio589033");
	}

	/**
	 * The menu group id encodes the action and the item id carries the track index;
	 * onContextItemSelected decodes both.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a phone; notification and alarm sounds do not.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();

		// -1 carries no track index, so the item goes to the superclass.
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Sets the pending item and shows the status dialog, whose prepare step starts the fetch.
		if (groupId == 6)
		{   // Track info
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null)
				{
					pendingItem = audioItem;
					showDialog(DIALOG_TRACK_STATUS);
				}
			}

			return true;
		}

		switch (groupId)
		{
			case 1:
			{
				if (ringtoneEnabled)
				{
					// With settings write access, the next step is the storage permission; without
					// it, the user is sent to the system settings screen first.
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_CODE_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, index);
					}
				}

				break;
			}

			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, index);
					}
				}

				break;
			}

			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_CODE_ALARM, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_ALARM, index);
					}
				}

				break;
			}

			case 4:
			{
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							// The share text is built from the chosen row, not from the service's
							// current track.
							String text = buildNowPlayingText(audioItem);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId))
									: text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
			}

			case 11:
			{   // Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator, since
						// intents that differ only in extras would otherwise match and overwrite
						// each other.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, index);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
								Audio589033_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.TorteTro.extra.TITLE", title);
						}

						// The play intent carries the playlist id, the manager prefix, the title
						// and a pending load intent, and is handed to the cache download so
						// playback can start after the file arrives.
						Intent loadIntent = Audio589033_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingPlay != null)
						{
							// A bound cache service takes the download directly; otherwise an
							// intent with autoplay set asks the cache service to start and run it.
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, pendingPlay);
							}
							else
							{
								Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
								downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio589033");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}
					}
				}

				break;
			}

			case 12:
			{   // Download only
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Queued directly when the cache service is bound; otherwise started by
						// intent with autoplay off.
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
							startService(downloadIntent);
						}
						else
						{
							cacheService.queueDownload(audioItem.uri);
						}
					}
				}

				break;
			}

			case 13:
			{   // Cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}

			case 14:
			case 15:
			{   // Play
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio589033");
				break;
			}

			case 16:
			{   // Pause
				// Pause and stop act only when the chosen row is the service's current track in
				// this playlist.
				if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist())
					&& playlist.isCurrentIndex(index))
				{
					playerService.startPosition = 0;
					playerService.setAutoResume(false);
					startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
				}

				break;
			}

			case 17:
			{   // Stop
				if (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist())
					&& playlist.isCurrentIndex(index))
				{
					playerService.startPosition = 0;
					playerService.setAutoResume(false);
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}

				break;
			}

			case 18:
			{   // Rewind to start
				if (playerService != null && playlist != null)
				{
					boolean changed = false;

					// On the current track it also seeks the service to 0; in both branches the
					// cache size for that URI is reset to 0, and the list redraws only if
					// something changed.
					if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						playerService.startPosition = 0;
						playerService.setAutoResume(false);
						playerService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setSize(playlist.getUri(index), 0);
						}

						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setSize(playlist.getUri(index), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case 19:
			{   // Delete downloaded file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						// Deleted directly when bound, otherwise by a DELETE intent to the cache
						// service.
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.deleteFromCache(audioItem.uri);
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/** Checks whether WRITE_SETTINGS permission is granted. */
	private boolean canWriteSettings()
	{
		// Below Android 6.0 settings write access is granted at install time, so the check passes.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/** Requests WRITE_SETTINGS permission so ringtone can be set. */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		// The choice is recorded so onActivityResult can resume it when the user comes back from
		// settings.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the write-settings page for this app's package; the
								// outcome is checked in onActivityResult.
								intent.setData(Uri.parse("package:com.TorteTro"));
								startActivityForResult(intent, REQUEST_CODE_SYSTEM_SETTINGS);
								break;
							}

							case Dialog.BUTTON_NEGATIVE:
							default:
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dlg)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_SYSTEM_SETTINGS)
		{
			// Returning from the system settings screen
			boolean hasPermission = canWriteSettings();

			// Continues with the storage permission step only when a track and kind are still
			// pending.
			if (hasPermission)
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets the ringtone if storage write permission is granted; otherwise requests it, explaining
	 * why first when the user has previously denied it.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		// The ringtone kind doubles as the permission request code, so onRequestPermissionsResult
		// knows which kind to set.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// If user has previously denied, explain why storage write permission is needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface
								.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case Dialog.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio589033.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									}

									case Dialog.BUTTON_NEGATIVE:
									default:
									{
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dlg)
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{   // Just request permission. No prior explanation required.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
																			 .WRITE_EXTERNAL_STORAGE}, type);
			}

			// Pending values stay set here because the permission callback still needs them.
			return;
		}

		// Permission is granted, set ringtone
		switch (type)
		{
			case REQUEST_CODE_RINGTONE:
			{
				setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case REQUEST_CODE_NOTIFICATION:
			{
				setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case REQUEST_CODE_ALARM:
			{
				setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
			{
				break;
			}
		}

		// Cleared once the ringtone request has been passed on.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and a
	 * phone for ringtones; only then are the item, folder and type sent to SetRingtoneService.
	 */
	private void setRingtoneForTrack(int trackIndex, int ringtoneType)
	{
		if (!isStorageMounted())
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		else
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
								.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
							.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context
				.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as no
		// phone.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager
				.PHONE_TYPE_NONE);
	}

	/**
	 * Maps a RingtoneManager type to its label string and throws for any other value.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int stringId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				stringId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				stringId = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}

		return getString(stringId);
	}

	private void restoreListPosition()
	{
		// Uses the activity's own preference file; with no saved value it scrolls to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 (no row fully visible, such as an empty list) is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					// Alongside the scroll row, the playlist's player state and current index are
					// stored.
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

	private void refreshTrackList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once and later only given the new playlist, which keeps the
		// RecyclerView's adapter instance stable.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout
					.audio_list_row_audio589033));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && playerService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean needsPlayTrack;
				boolean playlistsSame = playlist.isSamePlaylist(playerService.getPlaylist());
				// Playback is started for a stopped service, or for a paused one playing a
				// different list. The index is cleared either way so it runs only once.
				needsPlayTrack = playerService.isStopped() || (playerService.isPaused() && !playlistsSame);

				if (needsPlayTrack)
				{
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else
			{
				// With no index and no "play first" request there is nothing more to do.
				if (!autoPlayFirst)
				{
					return;
				}

				boolean needsPlayTrack;
				boolean playlistsSame = playlist.isSamePlaylist(playerService.getPlaylist());
				// Same rule as the index case: play only when the service is stopped, or paused on
				// a different list.
				needsPlayTrack = playerService.isStopped() || (playerService.isPaused() && !playlistsSame);

				if (needsPlayTrack)
				{
					playTrack(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
		}
	}

	/**
	 * Reconciles the cache service's records for every playlist track with the files on disk and
	 * with the player's state, then redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio589033 activity;

		private boolean isFileCached(String fileName)
		{
			// True only when the cache service is bound, the name is non-empty and the file exists
			// at the service's path for it.
			boolean result = activity.cacheService != null && fileName != null &&
							 fileName.length() > 0 && new File(activity.cacheService.getFilePath
							 (fileName)).exists();
			return result;
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			Boolean changed = false;

			// Without a playlist or a cache service there is nothing to reconcile, so it reports
			// no change.
			if (activity.playlist == null || activity.cacheService == null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService cache = activity.cacheService;
				}

				return changed;
			}

			boolean cacheEnabled = NetworkState.canUseCache();
			boolean deviceHasNetwork = NetworkState.isConnected();

			if (activity.playerService != null)
			{
				boolean sameAsActivityPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
				// When the service plays another list, a placeholder item is used so no playlist
				// row is treated as the current track.
				AudioItem currentServiceItem = (sameAsActivityPlaylist ? activity.playerService
						.getCurrentItem() :
						AudioItem.empty());

				// The loop checks isCancelled on each pass so onStop can end the scan early.
				for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++)
				{
					AudioItem fileItem = activity.playlist.getItem(i);

					if (fileItem == null)
					{
						continue;
					}

					String cacheKey = fileItem.uri;
					boolean isCurrentServiceItem = (fileItem.isSameTrack(currentServiceItem));

					if (activity.cacheService.hasItem(cacheKey))
					{
						CacheItem cacheItem = activity.cacheService.getItem(cacheKey);

						// Example: a record marked downloaded whose file is gone, or with caching
						// disabled, is unmarked; a DOWNLOADED state without the flag gains the
						// flag if the file exists and is reset to NONE if not.
						if (cacheItem.downloaded)
						{
							boolean stillCached = (cacheEnabled && isFileCached(cacheItem.fileName));

							if (!stillCached)
							{
								activity.cacheService.setDownloaded(cacheKey, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean stillCached = (cacheEnabled && isFileCached(cacheItem.fileName));

							if (stillCached)
							{
								activity.cacheService.setDownloaded(cacheKey, true);
							}
							else
							{
								activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
							}
							changed = true;
						}

						CacheItem.CacheState status = cacheItem.state;

						// A queued, downloadable, non-live item is resubmitted while the device
						// has a network.
						if (deviceHasNetwork && status == CacheItem.CacheState.QUEUED)
						{   // Device has network and item is queued: start queued download
							if (fileItem.isDownloadable() && !fileItem.type.isLiveStream())
							{
								activity.cacheService.queueDownload(fileItem.uri);
							}
						}
						else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
						{
							// A PLAYING or STREAMING record that is not the service's current
							// track is set to STOPPED.
							if (!sameAsActivityPlaylist || !isCurrentServiceItem)
							{
								activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// Mirror the service's playback state on its current item
					if (sameAsActivityPlaylist && isCurrentServiceItem)
					{
						CacheItem.CacheState newState;
						AudioCacheService cache;

						// The current track's record takes STREAMING, PLAYING or PAUSED from the
						// service; any other service state leaves the record as it is.
						if (activity.playerService.isPlaying())
						{
							if (activity.playerService.isStreaming())
							{
								cache = activity.cacheService;
								newState = CacheItem.CacheState.STREAMING;
							}
							else
							{
								cache = activity.cacheService;
								newState = CacheItem.CacheState.PLAYING;
							}
						}
						else if (activity.playerService.isPaused())
						{
							cache = activity.cacheService;
							newState = CacheItem.CacheState.PAUSED;
						}
						else
						{
							continue;
						}

						cache.setStatus(cacheKey, newState);
						changed = true;
					}
				}
			}
			else
			{   // Activity only
				// Without a player service only the file checks run; playback states are left
				// untouched.
				for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++)
				{
					AudioItem fileItem = activity.playlist.getItem(i);

					if (fileItem == null)
					{
						continue;
					}

					String key = fileItem.uri;

					if (activity.cacheService.hasItem(key))
					{
						CacheItem item = activity.cacheService.getItem(key);

						if (item.downloaded)
						{
							boolean cached = (cacheEnabled && isFileCached(item.fileName));

							if (!cached)
							{
								activity.cacheService.setDownloaded(key, false);
								changed = true;
							}
						}
						else if (item.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean cached = (cacheEnabled && isFileCached(item.fileName));

							if (cached)
							{
								activity.cacheService.setDownloaded(key, true);
							}
							else
							{
								activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			// Redraws only when the task was not cancelled and something changed.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Mirrors player broadcasts in the UI, but only while the service holds this activity's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore messages unless the service is playing this activity's playlist
			if (!isQueueCurrent())
			{
				return;
			}

			if (BROADCAST_STATE_CHANGED.equals(action))
			{
				String stateName = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// The state arrives as an enum constant name in the extra.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

				switch (state)
				{
				case Playing:
					{
						// Playing runs a full sync, which also starts position polling, and stops
						// the blink.
						syncPlaybackUi();
						updatePlayButtons(true);
						resetBlink();
						break;
					}

					case Preparing:
					{
						// Preparing shows the new title and resets progress before the track has a
						// duration.
						if (playerService != null)
						{
							setTrackTitle(playerService.getNowPlayingText());
						}

						updatePlayButtons(true);
						resetBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}

					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayButtons(false);
						resetBlink();

						// Stopped clears a real title but keeps the "no track" text.
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
						{
							// Keep the "no track" text
						}
						else
						{
							setTrackTitle("");
						}

						break;
					}

					case Paused:
					{
						// Paused shows the play button and starts the time blink.
						updatePlayButtons(false);

						if (blinker != null)
						{
							blinker.start();
						}

						break;
					}

					default:
					{
						break;
					}
				}

				// Instruct list view to redraw play icon and paused text
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if (BROADCAST_TRACK_POSITION_CHANGED.equals(action))
			{
				// Update seekbar and time for this track
				if (seekBar != null)
				{
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if (BROADCAST_NOW_PLAYING_CHANGED.equals(action))
			{
				String nowPlayingIn = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				String nowPlayingOut;

				// An empty text shows "no track"; a real text is blanked while the service is
				// stopped and a non-default title is showing.
				if (nowPlayingIn != null && nowPlayingIn.length() != 0)
				{
					nowPlayingOut = nowPlayingIn;

					if (playerService != null &&
						playerService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{   // Don't show status text when service is stopped
						nowPlayingOut = "";
					}
				}
				else
				{
					nowPlayingOut = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingOut);
			}
			else if (BROADCAST_TRACK_CHANGED.equals(action))
			{
			}
			else if (BROADCAST_ERROR.equals(action))
			{
				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

				// An error message replaces the title.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!BROADCAST_RINGTONE_SET.equals(action))
			{
				BROADCAST_RINGTONE_ERROR.equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the activity's, a
	 * missing one triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (BROADCAST_PLAYLIST_LOADED.equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service's list with
				// the old playlist.
				boolean reloadPlayer = (playerService != null && (playerService.getPlaylist() == null ||
																 playerService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio589033_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					// The saved modes are applied to the loaded list before it is synced with the
					// service and shown.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A freshly loaded list is saved again at once.
					savePlaylist();

					if (reloadPlayer)
					{
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}

					syncPlaybackUi();

					// Start blinking clock if paused
					if (playerService != null && isQueueCurrent())
					{
						if (playerService.getState() == AudioService.PlayerState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				expandPlaylist();
			}
			else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
			{
				boolean reloadPlayer = (playerService != null && (playerService.getPlaylist() == null ||
																 playerService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio589033_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					// Same as the load path without the explicit save, since the expand request
					// already asked the manager to save.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (reloadPlayer)
					{
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if (BROADCAST_PLAYLIST_SAVED.equals(action))
			{
			}
			else if (BROADCAST_PLAYLIST_ERROR.equals(action))
			{
				// A local that shadows the field; it holds the manager's status name.
				String statusText = intent.getStringExtra(EXTRA_STATUS);

				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Hands a playlist to the service, first carrying over the service's current track and player
	 * state when the service holds a matching list; a service playing an unrelated list is left
	 * untouched.
	 */
	private void syncPlaylist(Playlist playlist)
	{
		if (playerService == null || playlist == null)
		{
			return;
		}

		Playlist servicePlaylist = playerService.getPlaylist();

		if (servicePlaylist != null)
		{
			Playlist.logState();

			// Nothing to adjust if the service already holds the activity's playlist
			if (!servicePlaylist.isEqualTo(this.playlist))
			{
				if (!servicePlaylist.isSamePlaylist(playlist))
				{
					return;
				}

				// Keep the service's current track selected in the new playlist
				int index = servicePlaylist.getCurrentIndex();

				// When the service's index is -1 or does not point at its current item, the
				// current item is found in the new list by identity, then by URI.
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
						playerService.getCurrentItem()))
				{
					AudioItem current = playerService.getCurrentItem();

					if (current != null)
					{
						index = playlist.indexOf(current);

						if (index == -1)
						{
							index = playlist.indexOfUri(current.uri);
						}
					}
					else
					{
						index = -1;
					}
				}

				if (playlist.isValidIndex(index))
				{
					playlist.setCurrentIndex(index);
				}
			}

			// The player state is copied even when the lists are already equal.
			playlist.playerState = playerService.getState();
		}

		// Reached when the service had no list or after reconciliation; either way the service
		// ends up holding this playlist from the start.
		playerService.setPlaylist(playlist);
		playerService.startPosition = 0;
	}

	/**
	 * File name used for the manager's load, save and expand requests and for the pending load
	 * intent.
	 */
	private static final String PLAYLIST_FILENAME = "Audio589033_playlist.json";
	private static final String ACTION_START = "com.TorteTro.audio.action.START";
	private static final String ACTION_PLAY = "com.TorteTro.audio.action.PLAY";
	private static final String ACTION_LOAD = "com.TorteTro.Audio589033.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.TorteTro.Audio589033.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.TorteTro.Audio589033.PlaylistManager.action.SAVE";
	private static final String ACTION_CACHE_DOWNLOAD = "com.TorteTro.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.TorteTro.AudioCache.action.DELETE";
	private static final String EXTRA_STATE = "com.TorteTro.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.TorteTro.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX = "com.TorteTro.extra.TRACK_INDEX";
	private static final String EXTRA_SEEK_POSITION = "com.TorteTro.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.TorteTro.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.TorteTro.extra.ERROR_MESSAGE";
	private static final String EXTRA_FROM_URI = "com.TorteTro.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.TorteTro.extra.AUTOPLAY";
	private static final String EXTRA_FILENAME = "com.TorteTro.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.TorteTro.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.TorteTro.PlaylistManager.extra.STATUS";
	/**
	 * The broadcast actions must match those the services send, since the receivers registered in
	 * onStart filter on them.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.TorteTro.broadcast.STATE_CHANGED";
	private static final String BROADCAST_TRACK_POSITION_CHANGED =
			"com.TorteTro.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.TorteTro.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_CHANGED =
			"com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR = "com.TorteTro.broadcast.ERROR";
	private static final String BROADCAST_RINGTONE_SET = "com.TorteTro.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.TorteTro.SetRingtoneService.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.TorteTro.Audio589033.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.TorteTro.Audio589033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.TorteTro.Audio589033.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.TorteTro.Audio589033.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR =
			"com.TorteTro.Audio589033.PlaylistManager.broadcast.ERROR";
}
