/*
 * Shows one fixed audio playlist, drives the shared AudioService through intents, and mirrors the
 * player's broadcasts on a seek bar, time labels and the play, pause, shuffle and repeat controls.
 * The playlist is either built at once from resource arrays or supplied by
 * Audio461426_PlaylistManager, which loads or expands it and answers with local broadcasts that
 * PlaylistManagerReceiver handles. The activity and the service each hold a Playlist, and
 * isPlayingThisPlaylist compares them with isSamePlaylist; player broadcasts and seek-bar updates
 * take effect only when the two match. onStart binds the service and registers the receivers, and
 * onStop undoes both, so broadcasts reach the screen only while it is started. Per-track context
 * actions open track info dialogs, set ringtone, notification or alarm sounds through a
 * settings-then-storage permission chain, share text, and manage cached downloads.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, track-click and context-menu listener, which is why refreshList
 * passes this three times when it builds the PlaylistAdapter.
 */
public class Audio461426 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for the managed dialogs created in onCreateDialog. The progress dialog does more than
	 * show progress: onPrepareDialog starts the info fetch for pendingItem whenever it is shown.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	/**
	 * The cache connection selects MANUAL_CACHE_FILE as its cache. It then merges
	 * PLAYLIST_CACHE_FILE into that cache and deletes it, so cached entries from both files end up
	 * in one place.
	 */
	private static final String MANUAL_CACHE_FILE = "audio_cache.dat";
	private static final String PLAYLIST_CACHE_FILE = "Audio461426_cache.dat";
	/**
	 * File name handed to the playlist manager on every LOAD, SAVE and EXPAND request, so all
	 * three requests work on the same saved playlist.
	 */
	private static final String PLAYLIST_FILE = "Audio461426_playlist.json";
	/**
	 * Context menu group ids. onCreateTrackContextMenu adds each entry with one of these as its
	 * group and the track index as its item id, and onContextItemSelected reads both back in that
	 * way.
	 */
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_SET_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_SHOW_TRACK_INFO = 6;
	private static final int MENU_CACHE_HERE = 11;
	private static final int MENU_MANUAL_CACHE = 12;
	private static final int MENU_CANCEL_MANUAL_CACHE = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_CACHED_OR_ASSET = 15;
	private static final int MENU_PAUSE_TYPE_0 = 16;
	private static final int MENU_STOP_TYPE_0 = 17;
	private static final int MENU_RESET_POSITION_TYPE_0 = 18;
	private static final int MENU_CLEAR_CACHE = 19;
	/**
	 * Request code passed to startActivityForResult for the system write-settings screen;
	 * onActivityResult matches on it to continue the permission chain.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These values serve both as pendingPermissionType and as the request code for the storage
	 * permission request. onRequestPermissionsResult switches on them to pick the RingtoneManager
	 * type. A value of -1 means no request is pending.
	 */
	private static final int RING_PERMISSION = 1;
	private static final int NOTIFICATION_PERMISSION = 2;
	private static final int ALARM_PERMISSION = 3;
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate. A key renamed in one place but not
	 * the other makes the restored value silently fall back to null, false or 0.
	 */
	private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String INSTANCE_STATUS_TEXT = "StatusText";
	/**
	 * Keys in the preferences file returned by getPrefs. Their values are enum constant names,
	 * which readSavedShuffle and readSavedRepeat turn back into constants with valueOf.
	 */
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys in the activity's own getPreferences file, which is separate from the getPrefs file.
	 * They hold the list scroll position, the playlist's player state and the current index.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	int appNameId = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Inflated once per creation of TRACK_INFO_DIALOG. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. They are set before showDialog(TRACK_INFO_DIALOG) and
	 * saved across recreation, so a dialog open during rotation can be filled again. A null or
	 * empty value hides its section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details the progress dialog is fetching. It is set before
	 * showDialog(TRACK_INFO_PROGRESS_DIALOG) and cleared when a result arrives, the fetch fails or
	 * the dialog is cancelled. It is saved as a Parcelable so that onCreate can tell a fetch was
	 * under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. It is cancelled with interruption when the progress dialog is
	 * cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Live-stream URI compared by isNewHtml. A stream URI equal to this value skips the network
	 * fetch and opens the info dialog with empty statistics.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist is loaded or expanded by the playlist manager rather than built
	 * inline. It decides whether onStop saves the list and whether onRestart reloads or re-expands
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first moment both the playlist and the service are available (refreshList or
	 * onServiceConnected) starts track 0, and the flag is then cleared.
	 */
	private boolean playOnLoad;
	private boolean retainingConfig;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle. Several places compare it with the no_track string to
	 * decide whether a showing title may be blanked or replaced.
	 */
	private String statusText;
	/**
	 * Records that refresh progress was requested before the options menu existed.
	 * onCreateOptionsMenu starts the progress once refreshMenuItem is available.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh action. It is set when the playlist is expandable
	 * and removed from the menu otherwise.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be open. It is cleared by the dialog's OK
	 * button and by cancel, and it is saved so the dialog state survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Type and track index of a ringtone request waiting on a permission step. Both return to -1
	 * once the request completes, is refused or is cancelled.
	 */
	private int pendingPermissionType = -1, pendingPermissionItem = -1;
	/**
	 * The refresh menu item whose action view is expanded to show loading progress. It is null
	 * until the menu is created and when the menu has no refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The list shown on screen. It is replaced by a loaded or expanded list, or by the service's
	 * own list when isSamePlaylist says they are the same playlist.
	 */
	private Playlist playlist;
	/**
	 * One Toast created lazily and reused, so a new message replaces the text of the one already
	 * showing instead of queueing behind it.
	 */
	private Toast toast = null;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	/**
	 * accentColor and indicatorColor start from a fixed value and keep it until applyThemeColors
	 * derives colors from the toolbar theme.
	 */
	private int toolbarColor, accentColor = -536870913, indicatorColor = -536870913;
	/**
	 * bindRequested stops onStart from binding a second time before onServiceConnected arrives.
	 * serviceBound records a live connection. onStop clears both after unbinding.
	 */
	private boolean cacheBound, bindRequested, serviceBound = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheTask;
	/**
	 * Each flag both adds its entry to the track context menu and gates the matching branch in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true, shareAllowed = true;
	private boolean shareActionVisible = true;
	private AudioCacheApi playlistLoader;
	private static boolean firstLaunch = true;
	private boolean titleBlinkVisible = false;
	/**
	 * Each tick flips the current-time label between visible and invisible, so the time flashes
	 * while playback is paused. showTitleBlink stops the timer and forces the label back to
	 * visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the literal "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Created when the activity is constructed, so it posts to the main thread. Task callbacks use
	 * it to change dialogs from whatever thread delivers their result.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, where -1 means none.
	 * onServiceConnected or refreshList consumes it once and resets it to -1.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * Lower-cases the literal before appending, so the result is always "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio461426_activity_title);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// The base class sets the content view and toolbar, so the views looked up below exist
		// only after this call.
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio461426_activity_title);

		// The control bar is a ViewStub. setInflatedId(NO_ID) keeps the id that the inflated
		// layout declares instead of giving it the stub's id; a failed inflation hides the stub.
		final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Every transport button routes to onClick, which dispatches on the view id. Each lookup
		// is null-checked because a layout may omit a control.
		if (this.playButton == null)
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);

		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The recycler view is required: it is dereferenced without a check here and in many later
		// methods.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// Don't need to change recycler views' sizes when items in the list change
		this.recyclerView.setHasFixedSize(true);
		// Set the layout manager associated with the recycler view
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// -1 means the app label's string id is not read yet; share text falls back to the app
		// name.
		if (this.appNameId == -1)
			this.appNameId = AppInfo.getAppNameId(this);

		// Restore the dialog state
		boolean taskPending = false, dialogPending = false;
		// Restore the dialog and refresh flags first, because the playlist branch below reads
		// showingTrackInfo and dialogPending when it chooses the cache age.
		if (savedInstanceState != null)
		{
			taskPending = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
			this.showingTrackInfo = taskPending;

			// The literal key must match the one written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Was a track info currently loading?
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
			// A saved pendingItem means a fetch was interrupted by recreation. onPrepareDialog
			// starts a fresh one when the progress dialog is shown again.
			if (this.pendingItem != null)
				dialogPending = true;

			this.trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
			// The scroll offset is only written when the info dialog was showing, so otherwise the
			// default of 0 applies.
			this.trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);

			this.statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
			// The restored status text goes back into the title view at once, so an error or track
			// name shows before the service reconnects.
			if (this.statusText != null)
				this.setTrackTitle(this.statusText);

			// These three flags are restored here, but the branch below may overwrite
			// playlistExpandable and needRefreshAction when no load is in progress.
			this.progressWhenReady = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
			this.needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
		}

		// Was an auto-play track specified?
		final Intent intent = this.getIntent();
		if (intent != null)
		{
			// -1 means no track was requested; the value is consumed once the playlist and the
			// service are both available.
			this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.playOnLoad = false;

		// See if we're currently loading or expanding a playlist
		if (!Audio461426_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Check whether we have a playlist specification
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio461426_track_types, R.array.Audio461426_track_files);
			// An expandable specification is loaded by the manager service, and the result arrives
			// later through PlaylistManagerReceiver; otherwise the playlist is built here
			// synchronously.
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;	// Need the refresh button now
				// Load the playlist in a background thread, reusing a saved one younger than a day
				final long maxAgeMillis = (this.showingTrackInfo || dialogPending) ? 0L : 86400000L;
				// With the info dialog showing or pending, a max age of 0 is passed; otherwise
				// 86400000 ms (24 × 60 × 60 × 1000) lets a saved playlist up to a day old be
				// reused.
				this.startPlaylistLoad(maxAgeMillis);
			}
			else
			{
				// Inline build from the four parallel resource arrays of files, titles,
				// descriptions and types, stamped with the saved shuffle and repeat modes and this
				// activity's class name as owner.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio461426/playlist_17";
				final Playlist.PlaylistExpander withFiles = expander.addTracks(this, R.array.Audio461426_track_files,
					R.array.Audio461426_track_titles, R.array.Audio461426_track_descriptions, R.array.Audio461426_track_types);
				withFiles.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				withFiles.shuffleMode = this.getShuffleMode();
				withFiles.repeatMode = this.getRepeatMode();
				withFiles.ownerClassName = this.getClass().getName();

				this.playlist = withFiles.build();
				// Showing the list right away also gives refreshList its first chance to
				// auto-play, although that needs audioService, which is not yet bound at this
				// point.
				this.refreshList();
			}
		}
		else
		{
			// A load was already running when the activity was created. On a cold start the flags
			// are recomputed; after recreation they were restored from the bundle above.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio461426_track_types, R.array.Audio461426_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// Show the loading indicator if we're expanding
			if (Audio461426_PlaylistManager.isExpanding(this))
				this.startRefreshProgress();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		// Get the display so we can tell if it rotated
		final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display may be unavailable, in which case lastRotation stays at -1.
		if (display != null)
			this.lastRotation = display.getRotation();

		// Get reasonable starting contrast colors for the theme
		this.applyThemeColors(-1);
	}

	/**
	 * Applies the mode to both lists. The activity's list is shuffled first, so the service's list
	 * is reshuffled only when hasSameOrder says it does not already match this.playlist, or when
	 * there is no local list. The mode name is then saved and the optional toast shown.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toast)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				this.playlist.shuffle();
		}

		// The service's list may be a different object from this.playlist, so its mode has to be
		// set separately.
		final Playlist playingList = (this.audioService != null) ? this.audioService.getPlaylist() : null;
		if (playingList != null)
		{
			playingList.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
				((this.playlist != null) ? !playingList.hasSameOrder(this.playlist) : true))
			{
				playingList.shuffle();
			}
		}

		this.updateShuffleIndicator(mode);

		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so the saved mode can be read back at once, for
				// example by getShuffleMode in onServiceConnected.
				editor.putString(PREFS_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		// A null or empty toast string, as the menu paths pass, updates the mode silently.
		if ((toast != null) && (toast.length() > 0))
			this.showToast(toast);
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it with the accent color. SEQUENTIAL and
	 * any other value reset the shuffle icon and give it the neutral indicator tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
	{
		final ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is updated first so that playback in progress follows the new mode. The local
	 * list, the indicator and the saved preference follow.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toast)
	{
		if (this.audioService != null)
			this.audioService.setRepeatMode(mode);

		if (this.playlist != null)
			this.playlist.repeatMode = mode;

		this.updateRepeatIndicator(mode);

		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0))
			this.showToast(toast);
	}

	/**
	 * OFF shows the plain repeat icon in the indicator color, ONE_TRACK the repeat-one icon in the
	 * accent color, and ALL_TRACKS the plain icon in the accent color.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
	{
		final ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (mode)
			{
				case OFF:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * A null or empty message shows nothing. The shared Toast is created with empty text the first
	 * time and then only has its text replaced.
	 */
	private void showToast(final String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, so
	 * another screen's playback cannot move this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			final boolean showing = Audio461426.this.isPlayingThisPlaylist();
			if (showing)
			{
				if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action))
				{
					final String name = intent.getStringExtra("com.TorteTro.extra.STATE");
					final int playerType = intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlayerState constant exactly, because valueOf
					// throws on any other string, including null.
					switch (AudioService.PlayerState.valueOf(name))
					{
						// A track being prepared resets the position to 0:00, shows the pause
						// button and stops the blink, and takes its title from the service.
						case Preparing:
							if (Audio461426.this.audioService != null)
								Audio461426.this.setTrackTitle(Audio461426.this.audioService.getNowPlayingText());
							Audio461426.this.updatePlayPauseButtons(true);
							Audio461426.this.showTitleBlink();
							if (Audio461426.this.seekBar != null)
								Audio461426.this.seekBar.setProgress(0);
							Audio461426.this.setCurrentTime("0:00");
							break;
						// updateSeekBar reads duration and position again and starts the
						// one-second polling loop.
						case Playing:
							Audio461426.this.updateSeekBar();
							Audio461426.this.updatePlayPauseButtons(true);
							Audio461426.this.showTitleBlink();
							break;
						// Paused shows the play button and starts the blinking of the current
						// time.
						case Paused:
							Audio461426.this.updatePlayPauseButtons(false);
							if (Audio461426.this.titleBlinker != null)
								Audio461426.this.titleBlinker.start();
							break;
						// onStop sets seekBar to null, so it is looked up again before it is
						// reset.
						case Stopped:
							if (Audio461426.this.seekBar == null)
								Audio461426.this.seekBar = (SeekBar)Audio461426.this.findViewById(R.id.seekbar);
							if (Audio461426.this.seekBar != null)
								Audio461426.this.seekBar.setProgress(0);
							Audio461426.this.setCurrentTime("0:00");
							Audio461426.this.updatePlayPauseButtons(false);
							Audio461426.this.showTitleBlink();
							// A real track title is blanked when playback stops, while the
							// no_track text is left as it is.
							if ((Audio461426.this.statusText != null) &&
								!Audio461426.this.statusText.equals(Audio461426.this.getString(R.string.no_track)))
							{
								Audio461426.this.setTrackTitle("");
							}
							break;
						default:
							break;
					}

					// Rows draw per-track play state, so the whole list is redrawn after any state
					// change.
					final RecyclerView.Adapter adapter = Audio461426.this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action))
				{
					// Update position on seek bar
					if (Audio461426.this.seekBar != null)
					{
						final int position = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
						Audio461426.this.seekBar.setProgress(position);
						Audio461426.this.setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty text becomes no_track. If the service is already stopped while a
					// real title is showing, the new text is replaced by an empty title instead.
					String trackTitle = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
					if ((trackTitle == null) || (trackTitle.length() == 0))
						trackTitle = Audio461426.this.getString(R.string.no_track);
					else
					{
						if ((Audio461426.this.audioService != null) &&
							(Audio461426.this.audioService.getState() == AudioService.PlayerState.Stopped))
						{
							if ((Audio461426.this.statusText != null) &&
								!Audio461426.this.statusText.equals(Audio461426.this.getString(R.string.no_track)))
							{
								trackTitle = "";
							}
						}
					}
					Audio461426.this.setTrackTitle(trackTitle);
				}
				else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.TorteTro.broadcast.ERROR".equals(action))
				{
					// Get the error message
					final String message = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
					// A broadcast error message replaces the track title until the next title
					// update.
					if (message != null)
						Audio461426.this.setTrackTitle(message);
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
	 * Polls the service every 1000 ms and reposts itself only while isPlaying is true, so the loop
	 * ends by itself after a pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (Audio461426.this.audioService != null)
			{
				if (Audio461426.this.seekBar != null)
				{
					final int currentPosition = Audio461426.this.audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						Audio461426.this.seekBar.setProgress(currentPosition);
						Audio461426.this.setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						Audio461426.this.seekBar.setProgress(currentPosition);
						Audio461426.this.setCurrentTime("0:00");
					}
					if (Audio461426.this.audioService.isPlaying())
						Audio461426.this.seekBar.postDelayed(Audio461426.this.progressUpdater, 1000L); // Run again in 1 second
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// The binder only carries a reference to the service; the cast to AudioService is what
			// this activity relies on.
			Audio461426.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			Audio461426.this.serviceBound = true;

			// updateSeekBar runs before the list sync below, so it compares the service with the
			// list the activity held before connecting.
			Audio461426.this.updateSeekBar();
			if ((Audio461426.this.audioService != null) && Audio461426.this.isPlayingThisPlaylist())
			{
				if (Audio461426.this.audioService.getState() == AudioService.PlayerState.Paused)
				{
					if (Audio461426.this.titleBlinker != null)
						Audio461426.this.titleBlinker.start();
				}
			}

			if ((Audio461426.this.playlist != null) && (Audio461426.this.audioService != null))
			{
				final Playlist serviceList = Audio461426.this.audioService.getPlaylist();
				// A non-empty service list that is the same playlist is adopted, so the service
				// and the screen share one object and its current index. A null or empty service
				// list receives this.playlist instead. A different, non-empty list is left alone.
				if ((serviceList != null) && (serviceList.size() != 0))
				{
					// Resync the current list to the service
					if (Audio461426.this.playlist.isSamePlaylist(serviceList))
					{
						Audio461426.this.playlist = serviceList;
						// Don't reuse the start index, since it might no longer be valid
						Audio461426.this.audioService.startPosition = 0;
						// Auto-resume is turned off and the start position reset whenever the
						// lists are synced, so playback does not restart from a stale saved
						// position.
						Audio461426.this.audioService.setAutoResume(false);
						// Sync the list
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio461426.this.recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(serviceList);
					}
				}
				else
				{
					Audio461426.this.audioService.setPlaylist(Audio461426.this.playlist);
					// Don't reuse the start index, since it might no longer be valid
					Audio461426.this.audioService.startPosition = 0;
					Audio461426.this.audioService.setAutoResume(false);
				}

				// An explicit auto-play track wins over playOnLoad, and both flags are cleared
				// here so that refreshList does not start the track a second time.
				if (Audio461426.this.pendingAutoPlayTrack >= 0)
				{
					// We have been given a track to play automatically
					Audio461426.this.playTrackAt(Audio461426.this.pendingAutoPlayTrack);
					Audio461426.this.pendingAutoPlayTrack = -1;
					Audio461426.this.playOnLoad = false;
				}
				else if (Audio461426.this.playOnLoad)
				{
					// Start playing automatically
					Audio461426.this.playTrackAt(0);
					Audio461426.this.playOnLoad = false;
				}
			}
			// The indicators are redrawn after the sync, because getShuffleMode and getRepeatMode
			// can fall back to the list or the service.
			Audio461426.this.updateShuffleIndicator(Audio461426.this.getShuffleMode());
			Audio461426.this.updateRepeatIndicator(Audio461426.this.getRepeatMode());
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			Audio461426.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// The cache file is selected as soon as the service connects, before any cache call
			// from this activity can run.
			Audio461426.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			Audio461426.this.cacheBound = true;

			// Select our cache file
			Audio461426.this.audioCacheService.selectCache(Audio461426.MANUAL_CACHE_FILE);
			Audio461426.this.audioCacheService.mergeAndDelete(Audio461426.PLAYLIST_CACHE_FILE);
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			// An unexpected disconnect also drops playlistLoader.
			Audio461426.this.cacheBound = false;
			Audio461426.this.playlistLoader = null;
		}
	};

	/**
	 * Managed dialogs: each one is created once per id until removeDialog discards it, and
	 * onPrepareDialog runs every time it is shown.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in a field so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				Audio461426.this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(Audio461426.this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialogInterface, final int i)
						{
							// OK and cancel both clear showingTrackInfo, so the dialog is not
							// restored after the next recreation.
							Audio461426.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							Audio461426.this.showingTrackInfo = false;
						}
					})
					.create();
				break;

			case TRACK_INFO_PROGRESS_DIALOG:
				{
					final ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(this.getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling stops the fetch and removes the dialog. Without the null check, a
					// second cancel after the result had already cleared pendingTask would do
					// nothing anyway.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							if (Audio461426.this.pendingTask != null)
							{
								Audio461426.this.pendingTask.cancel(true);	// true = interrupt thread
								Audio461426.this.pendingTask = null;
								Audio461426.this.pendingItem = null;
								Audio461426.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							}
						}
					});
				}
				break;

			default:
				// Ids other than the two track dialogs go to the base activity.
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog this fills five sections from the trackInfo* fields. For the progress
	 * dialog it starts the fetch for pendingItem, choosing among a stream lookup, an asset lookup
	 * and a media lookup.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			// Nothing is filled when the dialog is re-shown after showingTrackInfo was cleared, or
			// before the view exists.
			if (Audio461426.this.showingTrackInfo && (Audio461426.this.trackInfoView != null))
			{
				final TextView titleText = (TextView)Audio461426.this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A missing title shows the track_has_no_title text; every other section hides
					// instead.
					if ((Audio461426.this.trackInfoTitle != null) && (Audio461426.this.trackInfoTitle.length() > 0))
						titleText.setText(Audio461426.this.trackInfoTitle);
					else
						titleText.setText(Audio461426.this.getString(R.string.track_has_no_title));
				}

				// Each optional section shows or hides its heading, divider line and text
				// together. Null and empty values both hide the section.
				final View artistHeading = Audio461426.this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = Audio461426.this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView)Audio461426.this.trackInfoView.findViewById(R.id.artist_text);
				if ((Audio461426.this.trackInfoArtist != null) && (Audio461426.this.trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(Audio461426.this.trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				final View albumHeading = Audio461426.this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = Audio461426.this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView)Audio461426.this.trackInfoView.findViewById(R.id.album_text);
				if ((Audio461426.this.trackInfoAlbum != null) && (Audio461426.this.trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(Audio461426.this.trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				final View yearHeading = Audio461426.this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = Audio461426.this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView)Audio461426.this.trackInfoView.findViewById(R.id.year_text);
				if ((Audio461426.this.trackInfoYear != null) && (Audio461426.this.trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(Audio461426.this.trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				final View shoutcastHeading = Audio461426.this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = Audio461426.this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView)Audio461426.this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((Audio461426.this.trackInfoShoutcast != null) && (Audio461426.this.trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(Audio461426.this.trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				final View descriptionHeading = Audio461426.this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = Audio461426.this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView)Audio461426.this.trackInfoView.findViewById(R.id.description_text);
				if ((Audio461426.this.trackInfoDescription != null) && (Audio461426.this.trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(Audio461426.this.trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)Audio461426.this.trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so that it runs after the dialog has laid out its
						// text; before layout there is no content height to scroll into.
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, Audio461426.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == TRACK_INFO_PROGRESS_DIALOG)
		{
			// The item is read from the field once, because the listeners below clear the field
			// before they post their UI work.
			final AudioItem item = Audio461426.this.pendingItem;
			if (item != null)
			{
				// Is it a live stream?
				if (item.type.isLiveStream())
				{
					// Live streams go to the network lookup only when the URI differs from
					// lastBadHtml; otherwise the dialog opens at once with empty statistics.
					if (Audio461426.this.isNewHtml(item.uri))
					{
						Audio461426.this.pendingItem = item;
						// Create the task to get the stream info
						final StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(final TrackInfo2 trackInfo)
							{
								Audio461426.this.showTrackInfo(item, trackInfo);
							}
						};
						// The stream result is routed through showTrackInfo, which formats the
						// stream statistics and shows the dialog.
						final TrackLoader streamTask = new TrackLoader(streamListener);
						Audio461426.this.pendingTask = streamTask;
						// Once started, the task owns the result. Returning here leaves the
						// progress dialog up until its listener removes it.
						streamTask.execute(new String[]{item.uri});
						return;
					}
					Audio461426.this.showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				Audio461426.this.pendingItem = item;
				// Create the task to get the track info
				final TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(final TrackInfo2 info)
					{
						Audio461426.this.pendingTask = null;
						Audio461426.this.pendingItem = null;
						// An empty song title from the metadata falls back to the playlist title.
						// For example, info with an empty title and an item titled "Rain" gives
						// "Rain".
						Audio461426.this.trackInfoTitle = (info.getSongTitle().length() > 0) ? info.getSongTitle() : item.title;
						Audio461426.this.trackInfoArtist = info.artist;
						Audio461426.this.trackInfoAlbum = info.album;
						Audio461426.this.trackInfoYear = info.year;
						// Files have no stream statistics, so an empty string hides that section;
						// the description comes from the playlist item and not from the metadata.
						Audio461426.this.trackInfoShoutcast = "";
						Audio461426.this.trackInfoDescription = item.description;
						if (Audio461426.this.handler != null)
							Audio461426.this.handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// The progress dialog is removed before the info dialog is shown,
								// and the scroll offset is reset so that a new track starts at the
								// top.
								Audio461426.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
								Audio461426.this.trackInfoScrollY = 0;	// Reset the scroll position
								Audio461426.this.showingTrackInfo = true;
								Audio461426.this.showDialog(TRACK_INFO_DIALOG);
							}
						});
					}
				};

				// Bundled assets are read through a file descriptor from the asset manager instead
				// of a URI.
				if (item.isAsset())
				{
					final AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					Audio461426.this.pendingTask = assetTask;

					// Get the file descriptor for the asset file
					try
					{
						final String sourceUri = item.uri;
						final String folder = (Audio461426.this.playlist != null) ?
							Audio461426.this.playlist.folder : "Audio461426/playlist_17";
						// Asset paths are relative to the playlist folder when one is set, e.g.
						// folder "sounds" and url "rain.mp3" give "sounds/rain.mp3". A playlist
						// still loading gives its key, which names the same folder.
						final String assetFilePath = ((folder != null) && !"".equals(folder)) ?
							folder + "/" + sourceUri : sourceUri;
						// openFd throws IOException when the asset is missing or cannot be opened
						// as a descriptor, for example when it is stored compressed.
						assetTask.execute(new AssetFileDescriptor[]{Audio461426.this.getAssets().openFd(assetFilePath)});
					}
					catch (final IOException e)
					{
						e.printStackTrace();
						// On failure the pending state is cleared and only the progress dialog is
						// removed; no info dialog appears.
						Audio461426.this.pendingTask = null;
						Audio461426.this.pendingItem = null;
						if (Audio461426.this.handler != null)
							Audio461426.this.handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Audio461426.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							}
						});
					}
					return;
				}

				// Items that are neither live streams nor assets are read from their URI by
				// StreamInfoTask.
				final StreamInfoTask mediaTask = new StreamInfoTask(infoListener);
				Audio461426.this.pendingTask = mediaTask;
				mediaTask.execute(new String[]{item.uri});
				return;
			}
			// Reached when no item is pending, for example when a cancel cleared it before the
			// dialog was re-shown; the progress dialog is simply discarded.
			if (Audio461426.this.handler != null)
				Audio461426.this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio461426.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
				}
			});
		}
	}

	private boolean isNewHtml(final String html)
	{
		// Null counts as not new, so a stream without a URI never triggers a fetch.
		return (html != null) && !html.equals(this.lastBadHtml);
	}

	private boolean isCachedFileAvailable(final String path)
	{
		// Resolves the cached name to a file path through the cache service and checks that the
		// file exists. Without a bound service, or with a null or empty name, the result is false.
		return (this.audioCacheService != null) && (path != null) && (path.length() > 0) &&
			new File(this.audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Used for live streams. The pending state is cleared at once, and all dialog and field
	 * changes are posted to the main thread.
	 */
	void showTrackInfo(
		final AudioItem item,
		final TrackInfo2 trackInfo)
	{
		Audio461426.this.pendingTask = null;
		Audio461426.this.pendingItem = null;
		if (Audio461426.this.handler != null)
			Audio461426.this.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Audio461426.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
				String shoutcastText = "";
				// Metadata counts as present only when it is non-null and not the
				// TrackInfo2.empty() value; otherwise only the playlist title is shown.
				if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
				{
					final String separator = System.getProperty("line.separator");
					// For example, an item titled "Station" playing "Song" gives "Station", two
					// line separators, then "Song".
					if (trackInfo.getSongTitle().length() > 0)
						Audio461426.this.trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
					else
						Audio461426.this.trackInfoTitle = item.title;
					// Status line
					shoutcastText += Audio461426.this.getString((trackInfo.status != 0) ?
						R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
					// Five lines in all: online or offline by a non-zero status, current and
					// unique listeners, peak, maximum and bitrate; the last one gets no trailing
					// separator.
					shoutcastText += Audio461426.this.getString(R.string.metadata_current_listeners,
						trackInfo.currentListeners, trackInfo.uniqueListeners) + separator;
					shoutcastText += Audio461426.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator;
					shoutcastText += Audio461426.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator;
					shoutcastText += Audio461426.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
				}
				else
				{
					Audio461426.this.trackInfoTitle = item.title;
				}
				Audio461426.this.trackInfoShoutcast = shoutcastText;
				// Stream lookups fill no artist, album or year, so those sections are blanked and
				// hidden.
				Audio461426.this.trackInfoArtist = "";
				Audio461426.this.trackInfoAlbum = "";
				Audio461426.this.trackInfoYear = "";
				Audio461426.this.trackInfoDescription = item.description;
				Audio461426.this.trackInfoScrollY = 0;	// Reset the scroll position
				Audio461426.this.showingTrackInfo = true;
				Audio461426.this.showDialog(TRACK_INFO_DIALOG);
				Audio461426.this.isNewHtml(item.uri);
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Asks the playlist manager to load the saved file if it is no older than maxAgeMillis. The
	 * answer comes back as one of the broadcasts that PlaylistManagerReceiver listens for.
	 */
	private void startPlaylistLoad(final long maxAgeMillis)
	{
		final Intent intent = new Intent("com.TorteTro.Audio461426.PlaylistManager.action.LOAD",
			null, this, Audio461426_PlaylistManager.class);
		// Specify the file name for the saved playlist
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", Audio461426.PLAYLIST_FILE);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * The index is selected in the local list even when nothing can be played. Playback needs both
	 * an adapter item at that index and a connected service.
	 */
	private void playTrackAt(final int index)
	{
		// Select the track in the playlist
		if (this.playlist != null)
			this.playlist.setCurrentIndex(index);

		final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if ((item != null) && (this.audioService != null))
		{
			// The service is given this.playlist before the play intent, so the index in the
			// intent refers to this list.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoResume(false);
			final Intent playIntent = new Intent(this.audioService.getPlayAction(),
				null, this, this.audioService.getClass());
			playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);
			this.startService(playIntent);
			// Clearing titleView forces setTrackTitle to look the view up again, and it makes
			// updateSeekBar rewrite the title from the service.
			this.titleView = null;
			// A play request sent before the connection completes also binds, so that the controls
			// attach once the service is up.
			if (!this.serviceBound)
			{
				this.bindRequested = true;
				this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				this.updateSeekBar();
			}
		}
	}

	@Override
	public final void onTrackClick(final int index)
	{
		// Negative indexes, such as a click on a row without a valid position, are ignored.
		if (index < 0)
			return;
		this.playTrackAt(index);
		Audio461426.getEventName();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio461426");
	}

	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			final int id = view.getId();
			// Play resumes at the list's current index, or at 0 when there is no list, after
			// handing the list to the service.
			if (id == R.id.play)
			{
				if (this.audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(),
						null, this, this.audioService.getClass());
					intent.putExtra("com.TorteTro.extra.TRACK_INDEX",
						(this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio461426.getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio461426");
				}
			}
			else if (id == R.id.pause)
			{
				if (this.audioService != null)
				{
					final Intent intent = new Intent(this.audioService.getPauseAction(),
						null, this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
					final Intent intent = new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this list, the service moves the track. Otherwise
				// only the on-screen selection moves and the rows are redrawn; no playback starts.
				if (this.isPlayingThisPlaylist())
				{
					// Send a message to the audioService to go to the previous track in the playlist
					final Intent intent = new Intent(this.audioService.getPreviousAction(),
						null, this, this.audioService.getClass());
					this.startService(intent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (this.isPlayingThisPlaylist())
				{
					// Send a message to the audioService to go to the next track in the playlist
					final Intent intent = new Intent(this.audioService.getNextAction(),
						null, this, this.audioService.getClass());
					this.startService(intent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The button toggles between SEQUENTIAL and SHUFFLE; any mode other than
				// SEQUENTIAL is treated as on and turns shuffle off.
				final Playlist.ShuffleMode mode = this.getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				else
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				final Playlist.RepeatMode mode = this.getRepeatMode();
				switch (mode)
				{
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	private void refreshList()
	{
		// Can be reached from a broadcast after the views are gone, so a missing recycler view
		// ends the refresh.
		if (this.recyclerView == null)
			return;

		// Update the song list display
		if (this.recyclerView.getAdapter() == null)
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
				R.layout.audio_list_row_audio461426));
		else
		{
			// An existing adapter is kept and given the new list, so the rows are not rebuilt from
			// scratch.
			final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}

		// If it was previously on screen, show it in the same place
		this.restoreListPosition();

		// Are we supposed to auto-play one of them?
		if ((this.playlist != null) && (this.audioService != null))
		{
			// Auto-play needs both the list and the service; without the service the pending track
			// is left for onServiceConnected.
			if (this.pendingAutoPlayTrack >= 0)
			{
				// A pending track plays only if the service is stopped, or paused on a different
				// list; either way it is consumed and not retried on a later load.
				final boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
					(this.audioService.isPaused() && !sameList))
					this.playTrackAt(this.pendingAutoPlayTrack);
				this.pendingAutoPlayTrack = -1;
			}
			else
			{
				// With playOnLoad set, track 0 starts under the same rule as a pending track: the
				// service is stopped, or it is paused on a different list.
				if (!this.playOnLoad)
					return;
				final boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
					(this.audioService.isPaused() && !sameList))
					this.playTrackAt(0);
			}

			// Cleared after any attempt, so a later load does not start playback again.
			this.playOnLoad = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Preference file shared by name; it holds the shuffle and repeat modes, separate from the
		// activity's getPreferences file.
		return this.getSharedPreferences("com.TorteTro.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// readSavedShuffle substitutes SEQUENTIAL when no mode is saved, so the list and service
		// fallbacks below are reached only if getPrefs returns null.
		Playlist.ShuffleMode mode = this.readSavedShuffle();
		if (mode == null) // Uninitialized
		{
			if (this.playlist != null)
				mode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				mode = this.audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The same rule as getShuffleMode: an unsaved repeat mode reads as OFF, and the fallbacks
		// apply only without a preferences object.
		Playlist.RepeatMode mode = this.readSavedRepeat();
		if (mode == null) // Uninitialized
		{
			if (this.playlist != null)
				mode = this.playlist.repeatMode;
			else if (this.audioService != null)
				mode = this.audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.RepeatMode readSavedRepeat()
	{
		final SharedPreferences prefs = this.getPrefs();
		// A stored name that no longer matches a RepeatMode constant makes valueOf throw.
		return (prefs != null) ? Playlist.RepeatMode.valueOf(
			prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode readSavedShuffle()
	{
		final SharedPreferences prefs = this.getPrefs();
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(
			prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListPosition()
	{
		// getPreferences is private to this activity, unlike the shared file from getPrefs.
		final SharedPreferences prefs = super.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// With nothing saved, the list scrolls to the top.
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		int listIndex = 0;
		if (this.layoutManager != null)
		{
			// The first fully visible row is saved. When no row is fully visible the layout
			// manager returns -1, which is stored as 0.
			listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			final SharedPreferences prefs = super.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (this.playlist != null)
					{
						// The player state and current index are saved alongside the position only
						// when a playlist exists.
						editor.putString(PREF_PLAYER_STATE, this.playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		boolean shown = false;
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			final SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null)
			{
				// Set the checkbox to match the current shuffle state
				final MenuItem checkItem = submenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkItem != null)
					checkItem.setChecked(true);
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			final SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				// Set the checkbox to match the current repeat state
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				// Repeat OFF, and any value without its own case, checks the off entry.
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem checkItem = submenu.findItem(menuId);
				if (checkItem != null)
					checkItem.setChecked(true);
			}
		}

		return shown | super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;
		final int id = item.getItemId();
		if (id == R.id.goto_current_track)
		{
			// This item only reports that there is no current track; it does not scroll the list.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.refresh)
		{
			// Show the refresh progress & kick off playlist update
			this.saveListPosition();
			// The scroll position is saved first, so that refreshList can restore it after the
			// expanded list arrives.
			this.expandPlaylist();
			Audio461426.getEventName();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio461426");
			handled = true;
		}
		else if (id == R.id.repeat_mode_all)
		{
			// The repeat entries count as handled only when a playlist exists; otherwise the base
			// activity sees them too.
			if (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.share)
		{
			String title = "";
			// Share text built from playback. For example, now-playing "Song" gives the
			// listening_to text for "Song", and a remote current item appends a space and its URI.
			if ((this.audioService != null) && this.audioService.hasTrack())
			{
				final String streamTitle = this.audioService.getNowPlayingText();
				if ((streamTitle != null) && (streamTitle.length() > 0) &&
					!streamTitle.equals(this.getString(R.string.no_track)))
				{
					title = this.getString(R.string.listening_to, streamTitle);
				}

				final AudioItem currentItem = this.audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.isRemote()))
				{
					if (title.length() > 0)
						title += " ";
					title += currentItem.uri;
				}
			}
			else
			{
				// With no playback, the label of the list's selected track is shared.
				if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
					title = this.getTrackLabel(this.playlist.getCurrentItem());
			}

			// When nothing produced text, the message names the app instead.
			if (title.length() == 0)
				title = this.getString(R.string.listening_to,
					AppInfo.getAppName(this, this.appNameId));
			final Intent myIntent = new Intent(Intent.ACTION_SEND);
			myIntent.setType("text/plain");
			myIntent.putExtra(Intent.EXTRA_TEXT, title);
			this.startActivity(myIntent);
			handled = true;
		}
		else if (id == R.id.shuffle_mode_off)
		{
			// The shuffle entries leave handled false, so the base activity is offered these items
			// as well.
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.shuffle_mode_on)
		{
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Maps a RingtoneManager type to its label for messages. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getPermissionLabel(final int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private boolean canAppWriteSettings()
	{
		// Before API 23 the write-settings permission is granted at install, so no check is needed
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * First step of the permission chain. The request is stored, the user is asked to confirm, and
	 * OK opens the system write-settings screen for this package; the chain continues in
	 * onActivityResult.
	 */
	private void requestSettingsPermissionAndSet(final int id, final int index)
	{
		this.pendingPermissionType = id;
		this.pendingPermissionItem = index;

		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(final DialogInterface dialog, final int button)
			{
				switch (button)
				{
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.TorteTro"));
						// REQUEST_WRITE_SETTINGS is the request code onActivityResult looks for.
						Audio461426.this.startActivityForResult(intent, Audio461426.REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Cancel, dismiss and any other button drop the pending request so that a
						// later result cannot act on it.
						Audio461426.this.pendingPermissionType = -1;
						Audio461426.this.pendingPermissionItem = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(final DialogInterface dialog)
			{
				Audio461426.this.pendingPermissionType = -1;
				Audio461426.this.pendingPermissionItem = -1;
			}
		});
	}

	/**
	 * Second step. Without storage permission it asks, showing a rationale dialog first when the
	 * platform advises one, and uses the type as the request code. With the permission already
	 * granted it sets the sound at once.
	 */
	private void requestStoragePermissionAndSet(final int id, final int index)
	{
		this.pendingPermissionType = id;
		this.pendingPermissionItem = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Display a dialog with rationale
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialog, final int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored type, so
								// onRequestPermissionsResult can tell which sound to set.
								ActivityCompat.requestPermissions(Audio461426.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Audio461426.this.pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio461426.this.pendingPermissionType = -1;
								Audio461426.this.pendingPermissionItem = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						Audio461426.this.pendingPermissionType = -1;
						Audio461426.this.pendingPermissionItem = -1;
					}
				});
				return;
			}
			// Go ahead and request the permission
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				id);
			return;
		}

		// Go ahead and perform the operation
		switch (id)
		{
			case RING_PERMISSION:
				this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION:
				this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION:
				this.setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared here only on the granted path. On the asking paths the pending values must
		// survive until onRequestPermissionsResult reads the item index.
		this.pendingPermissionType = -1;
		this.pendingPermissionItem = -1;
	}

	/**
	 * The request code is the sound type chosen in onContextItemSelected. An empty grantResults
	 * array, as from an interrupted request, sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
		final int[] grantResults)
	{
		switch (requestCode)
		{
			case RING_PERMISSION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared on every result, including codes handled by the base
		// class.
		this.pendingPermissionType = -1;
		this.pendingPermissionItem = -1;
	}

	private void showConfirmDialog(final String message,
		final DialogInterface.OnClickListener clickListener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons and tells them apart by the button argument.
		// Cancel, such as a back press, goes to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch (requestCode)
		{
			// For the Write Settings runtime permission
			case REQUEST_WRITE_SETTINGS:
				// The write-settings screen's result code is not used. The permission is checked
				// again directly, and the chain continues only if it is now granted.
				if (this.canAppWriteSettings())
				{
					// Both pending values must still be set; a cancelled confirm dialog would have
					// reset them to -1.
					if ((this.pendingPermissionType != -1) && (this.pendingPermissionItem != -1))
					{
						// Continue with the storage permission
						this.requestStoragePermissionAndSet(this.pendingPermissionType, this.pendingPermissionItem);
					}
				}
				else
				{
					// The user chose not to grant the WRITE_SETTINGS permission - ignore the request
					this.pendingPermissionType = -1;
					this.pendingPermissionItem = -1;
				}
				break;
			default:
				break;
		}
		// The base class sees every result, including the write-settings one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Refuses when external storage is not mounted, the index is invalid, or the item is a live
	 * stream, and refuses a ringtone on devices without telephony. Otherwise the item, the list
	 * folder and the type go to SetRingtoneService.
	 */
	private void setRingtone(final int trackIndex, final int type)
	{
		final boolean result = Audio461426.isExternalStorageMounted();
		if (result)
		{
			if (this.playlist != null)
			{
				final AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, Audio461426.this.getString(R.string.unable_to_set_live_stream,
							Audio461426.this.getPermissionLabel(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are still allowed without it.
						if (!this.isTelephonyActive() && (type == RingtoneManager.TYPE_RINGTONE))
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						else
						{
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
							// The folder is sent because asset-based items are stored relative to
							// the playlist folder.
							intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, Audio461426.this.getString(R.string.unable_to_set_no_external_storage,
				Audio461426.this.getPermissionLabel(type)), Toast.LENGTH_LONG).show();
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// True unless the device reports no telephony radio (e.g. a Wifi-only device)
	private boolean isTelephonyActive()
	{
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int index)
	{
		// A menu is built only for a valid index of the current list.
		if ((this.playlist != null) && this.playlist.isValidIndex(index))
		{
			final AudioItem audioItem = this.playlist.getItem(index);
			if (audioItem != null)
			{
				contextMenu.setHeaderTitle(audioItem.title);
				// The track index is the item id of every entry, which is how
				// onContextItemSelected recovers the row. Track info is offered only when the item
				// itself was found.
				contextMenu.add(MENU_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a telephony radio; the other entries depend only on
			// their allowed flags.
			if (this.ringtoneAllowed && this.isTelephonyActive())
				contextMenu.add(MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (this.notificationAllowed)
				contextMenu.add(MENU_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmAllowed)
				contextMenu.add(MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			if (this.shareAllowed)
				contextMenu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id carries the track index, as onCreateTrackContextMenu added it.
		final int position = item.getItemId();
		if (position != ListView.INVALID_POSITION)
		{
			final int groupId = item.getGroupId();
			// Track info is handled before the switch: the item is stored and the progress dialog
			// is shown, and its prepare step starts the fetch.
			if (groupId == MENU_SHOW_TRACK_INFO)
			{
				if (this.playlist != null)
				{
					final AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
						this.pendingItem = audioItem;
						this.showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				return true;
			}

			switch (groupId)
			{
				case MENU_SET_RINGTONE:
					if (this.ringtoneAllowed)
					{
						// With write-settings already granted the chain skips to the storage step;
						// otherwise it starts at the settings screen.
						if (this.canAppWriteSettings())
							this.requestStoragePermissionAndSet(RING_PERMISSION, position);
						else
							this.requestSettingsPermissionAndSet(RING_PERMISSION, position);
					}
					break;

				case MENU_SET_NOTIFICATION_SOUND:
					if (this.notificationAllowed)
					{
						if (this.canAppWriteSettings())
							this.requestStoragePermissionAndSet(NOTIFICATION_PERMISSION, position);
						else
							this.requestSettingsPermissionAndSet(NOTIFICATION_PERMISSION, position);
					}
					break;

				case MENU_SET_ALARM_SOUND:
					if (this.alarmAllowed)
					{
						if (this.canAppWriteSettings())
							this.requestStoragePermissionAndSet(ALARM_PERMISSION, position);
						else
							this.requestSettingsPermissionAndSet(ALARM_PERMISSION, position);
					}
					break;

				case MENU_SHARE:
					if (this.shareAllowed)
					{
						Intent intent = null;
						if (this.playlist != null)
						{
							final AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null)
							{
								// A track label that comes out empty is replaced by the app-name
								// message.
								String trackTitle = this.getTrackLabel(audioItem);
								if (trackTitle.length() == 0)
									trackTitle = this.getString(R.string.listening_to,
										AppInfo.getAppName(this, this.appNameId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							this.startActivity(intent);
					}
					break;

				// Downloads the track and plays it when the download completes. The play intent is
				// wrapped in a PendingIntent and handed to the cache service.
				case MENU_CACHE_HERE:
					if (this.playlist != null)
					{
						final AudioItem audioItem = this.playlist.getItem(position);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Separate generated request codes keep this PendingIntent and the
							// reload one distinct; with flags 0, a PendingIntent matching an
							// earlier one would be reused with that one's extras.
							final int requestCode = IdGenerator.next();
							final Playlist localPlaylist = this.playlist;
							final String title = audioItem.title;
							final Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY",
								null, this, AudioService.class);
							playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
							if (localPlaylist != null)
								playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", localPlaylist.id);
							// The prefix and the reload intent let the player reload this playlist
							// if it is no longer in memory when playback starts.
							playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
								Audio461426_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty())
								playIntent.putExtra("com.TorteTro.extra.TITLE", title);
							// Add an Intent to reload the playlist if it has been evicted
							final Intent loadIntent = Audio461426_PlaylistManager.createLoadIntent(this, Audio461426.PLAYLIST_FILE);
							playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							final PendingIntent autoplayIntent = PendingIntent.getService(this,
								requestCode, playIntent, 0);
							if (autoplayIntent == null)
							{
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								break;
							}

							// A bound cache service is called directly. Otherwise the same
							// download is requested with a DOWNLOAD intent carrying the URI and
							// the autoplay extras.
							if (this.audioCacheService != null)
							{
								this.audioCacheService.download(
									audioItem.uri, false, true, autoplayIntent);
							}
							else
							{
								final Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", autoplayIntent);
								this.startService(downloadIntent);
							}
							Audio461426.getEventName();
							this.getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio461426");
						}
					}
					break;

				// Manual caching downloads in the background rather than interrupting playback
				case MENU_MANUAL_CACHE:
					// Only downloadable, non-live items are queued; other items are ignored
					// without a message.
					if (this.playlist != null)
					{
						final AudioItem audioItem = this.playlist.getItem(position);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (this.audioCacheService != null)
							{
								this.audioCacheService.queueDownload(audioItem.uri);
							}
							else
							{
								final Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
							}
						}
					}
					break;

				case MENU_CANCEL_MANUAL_CACHE:
					// Cancelling needs a bound cache service; without one the choice does nothing.
					if ((this.playlist != null) && (this.audioCacheService != null))
					{
						final AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
							this.audioCacheService.cancelDownload(audioItem.uri);
					}
					break;

				// Both play entries start the track the same way through playTrackAt.
				case MENU_PLAY:
				case MENU_PLAY_CACHED_OR_ASSET:
					this.playTrackAt(position);
					Audio461426.getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio461426");
					break;

				case MENU_PAUSE_TYPE_0:
					// Pause and stop apply only when the service holds this playlist and isCurrentIndex
					// accepts the position; otherwise nothing is sent, but the item still counts
					// as handled.
					if ((this.audioService != null) && (this.playlist != null) &&
						(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(position)))
					{
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.startService(new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass()));
					}
					break;

				case MENU_STOP_TYPE_0:
					if ((this.audioService != null) && (this.playlist != null) &&
						(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(position)))
					{
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.startService(new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass()));
					}
					break;

				// For the current track of this list, the player is sought to 0 and the cached
				// size is reset. For any other track only the cached size is reset, which needs
				// the cache service. The rows are redrawn only if something changed.
				case MENU_RESET_POSITION_TYPE_0:
					if ((this.audioService != null) && (this.playlist != null))
					{
						boolean doIt = false;
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(position))
						{
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null)
								this.audioCacheService.setSize(this.playlist.getUri(position), 0);
							doIt = true;
						}
						else if (this.audioCacheService != null)
						{
							this.audioCacheService.setSize(this.playlist.getUri(position), 0);
							doIt = true;
						}
						if (doIt)
						{
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case MENU_CLEAR_CACHE:
					if (this.playlist != null)
					{
						final AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							// A bound service deletes directly; otherwise a DELETE intent carries
							// the URI.
							if (this.audioCacheService != null)
								this.audioCacheService.deleteFromCache(audioItem.uri);
							else
							{
								final Intent deleteIntent = new Intent("com.TorteTro.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
								this.startService(deleteIntent);
							}
						}
					}
					break;

				default:
					// Unknown groups go to the base class, while every handled group returns true
					// even when it did nothing.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds "title (artist, album, year)", listing only the fields that are non-empty, and
	 * appends the URI for remote items; without a title it uses the URI. The result is always
	 * wrapped in the listening_to text.
	 */
	private String getTrackLabel(final AudioItem audioItem)
	{
		String trackTitle = "";
		if (audioItem != null)
		{
			if ((audioItem.title != null) && (audioItem.title.length() > 0))
			{
				// Add the title, artist, album and year
				trackTitle = audioItem.title;
				// The isDefault* flags are true when their field is non-empty. For example, title
				// "Song" with album "LP" and no artist or year gives "Song (LP)".
				final boolean isDefaultArtist = ((audioItem.artist != null) && (audioItem.artist.length() > 0));
				final boolean isDefaultAlbum = ((audioItem.album != null) && (audioItem.album.length() > 0));
				final boolean isDefaultYear = ((audioItem.year != null) && (audioItem.year.length() > 0));
				if (isDefaultArtist || isDefaultAlbum || isDefaultYear)
				{
					trackTitle += " (";
					if (isDefaultArtist)
					{
						trackTitle += audioItem.artist;
						if (isDefaultAlbum)
							trackTitle += ", " + audioItem.album;
						if (isDefaultYear)
							trackTitle += ", " + audioItem.year;
					}
					else if (isDefaultAlbum)
					{
						trackTitle += audioItem.album;
						if (isDefaultYear)
							trackTitle += ", " + audioItem.year;
					}
					else if (isDefaultYear)
						trackTitle += audioItem.year;
					trackTitle += ")";
				}
				// A remote item's URI follows the title after a space.
				if (audioItem.isRemote())
					trackTitle = ((trackTitle.length() > 0) ? trackTitle + " " : trackTitle) + audioItem.uri;
			}
			else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
				trackTitle = audioItem.uri;
		}
		// Even an empty label is wrapped, so the caller receives the listening_to text around an
		// empty string.
		trackTitle = this.getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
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

	// Bring the new playlist in line with the one the service is playing, then hand it to the service
	private void syncWithService(final Playlist newList)
	{
		if ((this.audioService != null) && (newList != null))
		{
			// With no service list, nothing is reconciled and newList is handed over as it is.
			final Playlist serviceList = this.audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.logState();
				// When serviceList.isEqualTo(this.playlist), the index step is skipped and only
				// the player state is copied. A service list that is not the same playlist as
				// newList makes the method return without handing newList over.
				if (!serviceList.isEqualTo(this.playlist))
				{
					if (!serviceList.isSamePlaylist(newList))
						return;
					// Preserve the index if possible (indices might have changed)
					int index = serviceList.getCurrentIndex();
					// The service's index is kept only if it still points at the item being
					// played. Otherwise the played item is searched for in newList, first by item
					// and then by URI. For example, a list re-expanded with a track inserted
					// before it moves that track from index 2 to 3.
					if ((index == -1) ||
						!AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem()))
					{
						// Use the current item to find the corresponding index in the new list
						final AudioItem saveCurrentItem = this.audioService.getCurrentItem();
						if (saveCurrentItem != null)
						{
							index = newList.indexOf(saveCurrentItem);
							if (index == -1)
								index = newList.indexOfUri(saveCurrentItem.uri);
						}
						else
							index = -1;
					}
					// An index of -1, or one out of range, leaves newList's own current index
					// unchanged.
					if (newList.isValidIndex(index))
						newList.setCurrentIndex(index);
				}
				// The player state is copied, so rows drawn from newList show the service's real
				// state.
				newList.playerState = this.audioService.getState();
			}
			// Handing the list over and resetting the start position keeps the service from
			// resuming at an offset that belonged to the old list.
			this.audioService.setPlaylist(newList);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Handles the playlist manager's replies. A loaded or expanded list replaces this.playlist and
	 * is synced with the service; a missing saved file triggers an expansion; an expansion error
	 * stops the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.TorteTro.Audio461426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before this.playlist is replaced: it records whether the service held
				// no list or the old version of this list.
				final boolean isCurrentlyPlaying = (Audio461426.this.audioService != null) &&
					((Audio461426.this.audioService.getPlaylist() == null) ||
						Audio461426.this.audioService.getPlaylist().isSamePlaylist(Audio461426.this.playlist));
				// The modes come from the preferences, so a loaded file cannot override the user's
				// current shuffle and repeat choices.
				final Playlist.RepeatMode repeatModeParam = Audio461426.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleModeParam = Audio461426.this.getShuffleMode();
				final Playlist loadedPlaylist = Audio461426_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					// Replace the old playlist
					Audio461426.this.playlist = loadedPlaylist;
					// Set the repeat/shuffle modes so they're applied correctly
					Audio461426.this.playlist.repeatMode = repeatModeParam;
					Audio461426.this.playlist.shuffleMode = shuffleModeParam;
					// syncWithService can return without handing over the list when the service
					// holds a different playlist; the isCurrentlyPlaying step below covers the
					// case where it held this one or none.
					Audio461426.this.syncWithService(Audio461426.this.playlist);

					Audio461426.this.refreshList();
					Audio461426.this.updateShuffleIndicator(Audio461426.this.getShuffleMode());
					Audio461426.this.updateRepeatIndicator(Audio461426.this.getRepeatMode());
					// Save the expanded playlist
					Audio461426.this.savePlaylist();

					// When the service held this list or none, the new list is handed over again
					// after the refresh.
					if (isCurrentlyPlaying)
					{
						// Resync the list to the service
						Audio461426.this.audioService.setPlaylist(Audio461426.this.playlist);
						Audio461426.this.audioService.startPosition = 0;
					}

					Audio461426.this.updateSeekBar();
					// A paused service restarts the blink, because updateSeekBar above stops it.
					if ((Audio461426.this.audioService != null) && Audio461426.this.isPlayingThisPlaylist() &&
						(Audio461426.this.audioService.getState() == AudioService.PlayerState.Paused))
					{
						if (Audio461426.this.titleBlinker != null)
							Audio461426.this.titleBlinker.start();
					}
				}
			}
			else if ("com.TorteTro.Audio461426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				Audio461426.this.expandPlaylist();
			else if ("com.TorteTro.Audio461426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same replacement as for a loaded list, except that nothing is saved here; the
				// expand request already asked the manager to save after expanding.
				final boolean isCurrentlyPlaying = (Audio461426.this.audioService != null) &&
					((Audio461426.this.audioService.getPlaylist() == null) ||
						Audio461426.this.audioService.getPlaylist().isSamePlaylist(Audio461426.this.playlist));
				final Playlist.RepeatMode repeatModeParam = Audio461426.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleModeParam = Audio461426.this.getShuffleMode();
				final Playlist loadedPlaylist = Audio461426_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					// Replace the old playlist
					Audio461426.this.playlist = loadedPlaylist;
					// Set the repeat/shuffle modes so they're applied correctly
					Audio461426.this.playlist.repeatMode = repeatModeParam;
					Audio461426.this.playlist.shuffleMode = shuffleModeParam;
					Audio461426.this.syncWithService(Audio461426.this.playlist);

					Audio461426.this.refreshList();
					Audio461426.this.updateShuffleIndicator(Audio461426.this.getShuffleMode());
					Audio461426.this.updateRepeatIndicator(Audio461426.this.getRepeatMode());

					if (isCurrentlyPlaying)
					{
						// Resync the list to the service
						Audio461426.this.audioService.setPlaylist(Audio461426.this.playlist);
						Audio461426.this.audioService.startPosition = 0;
					}
				}
				// The progress stops whether or not a list arrived.
				Audio461426.this.stopRefreshProgress();
			}
			else if ("com.TorteTro.Audio461426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.TorteTro.Audio461426.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant, because valueOf throws
				// otherwise. Only ERROR_EXPANDING stops the progress.
				final String statusString = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							Audio461426.this.stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * With -1 the accent is taken from the toolbar theme's primary color, and if that theme
	 * attribute does not resolve, accentColor keeps its value. Any other value is stored directly
	 * as accentColor.
	 */
	private void applyThemeColors(int accentOffset)
	{
		int toolbarThemeResId;

		if (accentOffset == -1)
		{
			toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				accentOffset = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
				this.accentColor = accentOffset;
			}
		}
		else
			this.accentColor = accentOffset;

		// Set the icon colors to contrast with the toolbar
		this.indicatorColor = this.accentColor;
		// The indicator color is the theme's secondary color, computed from the accent, and falls
		// back to the accent itself when no toolbar theme resolves.
		toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
			this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
				this.accentColor);

		// Controls use the accent color, while the shuffle and repeat indicators use
		// indicatorColor.
		final ImageView playButton = (ImageView)this.findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		final ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		final TextView title = (TextView)this.findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(this.accentColor);

		final TextView currentTime = (TextView)this.findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(this.accentColor);

		final ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		final ImageView nextButton = (ImageView)this.findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);

		final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);

		final TextView totalTime = (TextView)this.findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(this.accentColor);
	}

	private void showTitleBlink()
	{
		// Stops the blink and leaves the time label visible. Without a cached time view nothing
		// happens, and the timer keeps running.
		if ((this.titleBlinker != null) && (this.currentTimeView != null))
		{
			this.titleBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(final boolean playing)
	{
		// Pause shows only while playing and while the service holds this list; exactly one of the
		// two buttons is visible after the call.
		boolean showPause = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null)
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null)
		{
			if (showPause)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			if (showPause)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is read again on every start, so a changed preference takes effect when
		// the screen returns.
		this.streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService
		if (!this.serviceBound && !this.bindRequested)
		{
			// Set before binding, so that a repeated onStart does not bind again before the
			// connection callback arrives.
			this.bindRequested = true;
			final Intent startIntent =
				new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for AudioService state changes
		if (this.audioServiceReceiver == null)
		{
			// LocalBroadcastManager delivers only broadcasts sent within this process. Each
			// receiver is registered only when its field is null, so repeated starts do not
			// register it twice.
			final IntentFilter audioFilter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.TorteTro.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
		}

		if (this.setRingtoneReceiver == null)
		{
			final IntentFilter ringtoneFilter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");

			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
		}

		if (playlistManagerReceiver == null)
		{
			final IntentFilter playlistManagerFilter =
				new IntentFilter("com.TorteTro.Audio461426.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.TorteTro.Audio461426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.TorteTro.Audio461426.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.TorteTro.Audio461426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.TorteTro.Audio461426.PlaylistManager.broadcast.ERROR");

			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
		}

		// Runs before any connection exists on a first start, which disables the bar and shows
		// no_track until onServiceConnected.
		this.updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable list is saved only while the manager is not already saving or expanding,
		// so this save does not overlap one in progress.
		if (this.playlistExpandable && !Audio461426_PlaylistManager.isSavingOrExpanding(this))
			this.savePlaylist();

		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbind from the service
		if (this.serviceBound)
		{
			// Unbinding does not call onServiceDisconnected, so the flags are cleared here to let
			// the next onStart bind again.
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// The cached views are dropped and looked up again after restart; setTrackTitle and the
		// Stopped handler both do their own lookup.
		this.titleView = null;
		this.seekBar = null;

		// Hide the refresh progress, just in case it's still running
		this.stopRefreshProgress();
	}

	private void savePlaylist()
	{
		// The intent carries only the file name. The list to save is passed through
		// setLoadedPlaylist just before the service is started.
		final Intent intent = new Intent("com.TorteTro.Audio461426.PlaylistManager.action.SAVE",
			null, this, Audio461426_PlaylistManager.class);
		// Specify the file name for the saved playlist
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", Audio461426.PLAYLIST_FILE);
		Audio461426_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(intent);
	}

	// Show the refresh indicator & update the playlist
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.TorteTro.Audio461426.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Audio461426_PlaylistManager.class);
		// The expander gets id, modes and owner but no tracks. The tracks reach the manager as
		// resource-array ids in the intent.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio461426/playlist_17";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio461426_PlaylistManager.setLoadedPlaylist(expander.build());
		// Specify the resource ID's for the file / title / description names
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461426_track_files);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461426_track_titles);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461426_track_descriptions);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461426_track_types);
		// Specify the file name for the saved playlist
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", Audio461426.PLAYLIST_FILE);
		// Asks the manager to save after expanding, which is why the EXPANDED handler does not
		// save.
		intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The progress indicator starts after the request is sent and stops when PLAYLIST_EXPANDED
		// or an expansion error arrives.
		this.startRefreshProgress();
	}

	private void startRefreshProgress()
	{
		// Before the options menu exists, the request is only recorded; onCreateOptionsMenu starts
		// it later.
		if (this.refreshMenuItem == null)
			this.progressWhenReady = true;
		else
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressWhenReady = false;
		}
	}

	private void stopRefreshProgress()
	{
		if (this.refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		// Cleared as well, so a recreated menu does not restart progress that has already
		// finished.
		this.progressWhenReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// If the Share action is enabled, use it
		if (this.shareActionVisible)
		{
			// The share action is always shown in the toolbar with its own icon when sharing is
			// enabled.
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
			// Remove the action entirely
			menu.removeItem(R.id.share);
		}

		// Only an expandable playlist keeps the refresh action. A deferred progress request is
		// started once the item exists.
		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// Start the progress if it was requested before the menu was created
			if (this.progressWhenReady)
				this.startRefreshProgress();
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's three-argument form finishes the menu; its result is returned as is.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// An info fetch still running is cancelled with interruption, so its listener does not act
		// on a destroyed activity.
		if (this.pendingTask != null)
		{
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll position is saved each time the screen leaves the foreground.
		this.saveListPosition();
		this.retainingConfig = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable list is checked again on restart: an EXPANDED status re-expands,
		// SAVED reloads a file up to a day old, and other statuses do nothing.
		if (this.playlistExpandable)
		{
			AdManager.refresh();
			// Update the list if necessary
			final PlaylistStatus playlistStatus = Audio461426_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
				// Load the playlist on a background thread (max age=24 hours)
				this.startPlaylistLoad(86400000L);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(final Bundle state)
	{
		super.onSaveInstanceState(state);

		// The key is written only for a pending fetch, so onCreate reads null and sets
		// dialogPending only when a fetch was under way.
		if (this.pendingItem != null)
			state.putParcelable(INSTANCE_GETTING_TRACK_INFO, this.pendingItem);

		state.putString("LastBad7Html", this.lastBadHtml);

		state.putBoolean(INSTANCE_SHOWING_TRACK_INFO, this.showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog shows; otherwise
		// no offset is stored.
		if (this.showingTrackInfo && (this.trackInfoView != null))
		{
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				state.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}
		state.putString(INSTANCE_TRACK_INFO_TITLE, this.trackInfoTitle);
		state.putString(INSTANCE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
		state.putString(INSTANCE_TRACK_INFO_ARTIST, this.trackInfoArtist);
		state.putString(INSTANCE_TRACK_INFO_YEAR, this.trackInfoYear);
		state.putString(INSTANCE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		state.putString(INSTANCE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
		state.putBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY, this.progressWhenReady);
		state.putBoolean(INSTANCE_NEED_REFRESH_ACTION, this.needRefreshAction);
		state.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		state.putString(INSTANCE_STATUS_TEXT, this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private boolean isPlayingThisPlaylist()
	{
		// Comparison uses isSamePlaylist, not identity, so a reloaded copy of the same playlist
		// still counts as playing.
		return (this.audioService != null) && (this.playlist != null) &&
			this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Looks up the seek bar again on every call. With the service on this list it shows duration,
	 * position and title and installs the drag listener; otherwise it disables the bar and resets
	 * the labels to 0:00 and no_track.
	 */
	private void updateSeekBar()
	{
		// Do we have a seek bar?
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if ((this.audioService != null) && this.isPlayingThisPlaylist())
			{
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack())
				{
					// The bar's range is the duration, so positions from the service and from
					// broadcasts map onto it directly.
					this.seekBar.setMax(this.audioService.getDuration());

					// Update the track title
					if ((this.titleView == null) ||
						(this.statusText == null) ||
						this.statusText.equals(this.getString(R.string.no_track)))
					{
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					final int currentPosition = this.audioService.getCurrentPosition();
					String currentTime;
					if (currentPosition != -1)
					{
						this.seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					}
					else
					{
						this.seekBar.setProgress(0);
						currentTime = "0:00";
					}
					this.setCurrentTime(currentTime);
					final int duration = this.audioService.getDuration();
					this.setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
					// Starts the one-second polling loop, which stops by itself once playback
					// ends.
					if (this.audioService.isPlaying())
						this.seekBar.postDelayed(this.progressUpdater, 1000L); // Run again in 1 second
				}
				else
					this.seekBar.setProgress(0);

				// Initialize the event listeners
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int position, final boolean fromUser)
					{
						// Only user drags seek, and only while the service plays this list; the
						// time label follows the drag either way.
						if (fromUser && (Audio461426.this.audioService != null))
						{
							if (Audio461426.this.isPlayingThisPlaylist())
								Audio461426.this.audioService.seekTo(position);
							Audio461426.this.setCurrentTime(TimeFormatter.format(position));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar)
					{
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				// With no playback on this list, the title reads no_track and the rows are redrawn
				// to drop their play state.
				this.setTrackTitle(this.getString(R.string.no_track));
				this.showTitleBlink();
				// Update the play/pause icons
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentOffset)
	{
		// Set the player bar's color
		if (toolbarColor != -1)
		{
			// A toolbar color of -1 leaves the player bar's background unchanged.
			this.toolbarColor = toolbarColor;

			final LinearLayout playerBar = (LinearLayout)this.findViewById(R.id.music_controls);
			if (playerBar != null)
				playerBar.setBackgroundColor(this.toolbarColor);
		}

		this.applyThemeColors(accentOffset);
	}

	@Override
	protected void setContentView()
	{
		// The layout must contain the views this activity looks up, including the recycler, the
		// control stub and the ad layout.
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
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

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is decided by the shared static checker with the literal "material".
		return parentChecker.isReachable(this, "material");
	}

	private void setCurrentTime(final String string)
	{
		// The view is looked up on first use and cached; nothing happens if the layout has no such
		// label.
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(string);
	}

	private void setTotalTime(final String string)
	{
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		if (this.totalTimeView != null)
			this.totalTimeView.setText(string);
	}

	private void setTrackTitle(final String string)
	{
		// statusText is recorded even when no title view exists, so later comparisons against
		// no_track still work.
		this.statusText = string;
		if (this.titleView == null)
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		if (this.titleView != null)
			this.titleView.setText(string);
	}

	// Brings the cache states of the playlist's items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services the task reads. doInBackground dereferences it
		 * without a check, so it must be set before execute.
		 */
		Audio461426 activity;

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			final Playlist list = this.activity.playlist;
			boolean changed = false;
			if ((list != null) && (this.activity.audioCacheService != null))
			{
				// storageReady decides whether a cached file still counts as present, and
				// downloadAllowed decides whether queued items are sent to the downloader again.
				final boolean storageReady = NetworkState.canUseCache();
				final boolean downloadAllowed = NetworkState.isConnected();
				if (this.activity.audioService != null)
				{
					// Rows are matched against the service's current item only when the service
					// plays this list.
					final boolean playingThisList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When another list is playing, currentItem is AudioItem.empty() and the
					// current-row branch below is skipped because playingThisList is false.
					final AudioItem currentItem = playingThisList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = this.activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every pass, so cancelling in onStop ends it
					// between rows.
					for (int index = 0; (index < count) && !this.isCancelled(); index++)
					{
						final AudioItem audioItem = this.activity.playlist.getItem(index);
						if (audioItem != null)
						{
							final String url = audioItem.uri;
							final boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (this.activity.audioCacheService.hasItem(url))
							{
								final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								// A row marked downloaded whose file is gone, or whose storage is
								// unusable, loses the mark. A row in state DOWNLOADED without the
								// mark gains it if the file exists and is reset to NONE otherwise.
								if (cacheItem.downloaded)
								{
									if (!(storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										this.activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName))
										this.activity.audioCacheService.setDownloaded(url, true);
									else
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued rows are queued again only while connected and only for
								// downloadable, non-live items. Rows showing PLAYING or STREAMING
								// that are not the current track of this list become STOPPED.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										this.activity.audioCacheService.queueDownload(audioItem.uri);
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
									(!playingThisList || !isCurrent))
								{
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row of this list is given STREAMING or PLAYING while the
							// service plays, PAUSED while it is paused, and is left alone when it
							// is stopped.
							if (playingThisList && isCurrent)
							{
								final AudioCacheService service;
								final CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										service = this.activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = this.activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!this.activity.audioService.isPaused())
										continue;
									service = this.activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the service only file availability is checked, with the same rules
					// as above.
					final int count = this.activity.playlist.size();
					changed = false;
					for (int index = 0; (index < count) && !this.isCancelled(); index++)
					{
						final AudioItem audioItem = this.activity.playlist.getItem(index);
						if (audioItem != null)
						{
							final String url = audioItem.uri;
							if (this.activity.audioCacheService.hasItem(url))
							{
								final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName))
										continue;
									this.activity.audioCacheService.setDownloaded(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageReady && this.activity.isCachedFileAvailable(cacheItem.fileName))
										this.activity.audioCacheService.setDownloaded(url, true);
									else
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				final AudioCacheService service = this.activity.audioCacheService;
			}
			// The result reports whether any cache state was changed; onPostExecute redraws the
			// rows only in that case.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			final Boolean changed = (Boolean)result;
			// A cancelled task or a missing view skips the redraw even when states changed.
			if (!this.isCancelled() && changed && (this.activity.recyclerView != null))
			{
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
