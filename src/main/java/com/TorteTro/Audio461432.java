/*
 * Shows one bundled audio playlist as a scrolling list with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback by sending intents to a bound AudioService. The
 * playlist is either built at once from string-array resources or, when Playlist.isExpandable says
 * so, requested from Audio461432_PlaylistManager, which loads, expands or saves a JSON file and
 * hands the result back through its static current playlist plus a local broadcast. onStart binds
 * the service and registers the receivers that keep the seek bar, title and buttons in step, and
 * onStop saves, cancels, unbinds and unregisters. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local and the service playlist. Track details use two
 * dialogs: dialog 3 starts a background fetch, and its result reaches showTrackInfo, which swaps
 * it for dialog 2.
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
 * Acts as its own listener three ways: View.OnClickListener for the control buttons wired in
 * onCreate, and the PlaylistAdapter track-click and context-menu listeners, which refreshList
 * hands to the adapter by passing this as both listener arguments.
 */
public class Audio461432 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean firstInstance = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves it through AppInfo; the share paths use it to build a
     * "listening to" text naming the app when no track text is available.
     */
    int appNameId = -1;

	// Pending permission request
	private int pendingPermissionRequest = -1;
	/**
	 * Together with pendingPermissionRequest this remembers one ringtone request across the
	 * asynchronous permission and settings flows. The request codes are 1 for ringtone, 2 for
	 * notification sound and 3 for alarm; the argument is the track index. Both go back to -1 once
	 * the request is carried out, refused or cancelled.
	 */
	private int pendingPermissionArg = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Read from the launching intent's "AutoPlayTrack" extra. Whichever of refreshList and
	 * onServiceConnected first has both a playlist and a service plays it and sets it back to -1,
	 * so the track is started at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the playlist is expandable; decides in onCreateOptionsMenu whether the refresh
	 * action stays in the menu, and is saved in the instance state so a restart keeps the same
	 * menu.
	 */
	private boolean refreshNeeded;
	/**
	 * Set when startRefreshAnimation runs before the menu exists, so onCreateOptionsMenu can start
	 * the animation once it has the refresh item.
	 */
	private boolean progressPending;
	/**
	 * True when the track resources describe a playlist that must be loaded or expanded by the
	 * playlist manager rather than built directly; it gates the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
	 * onStop and instance-state saves; several checks compare it with the no_track string.
	 */
	private String statusText;
	/**
	 * When true, the first refresh or service connection that has a playlist plays index 0.
	 * onCreate sets it to false, so only an explicit AutoPlayTrack extra starts playback on
	 * launch.
	 */
	private boolean playFirstOnLoad;
	/**
	 * One Toast reused by showToast.
	 */
	private Toast toast = null;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called; onStart checks both so that a bind already in flight is not repeated.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These four flags decide which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	// Remember UI state
	boolean showingTrackInfo;

	// Track info elements
	String trackInfoArtist;
	/**
	 * The trackInfo strings hold what dialog 2 shows. showTrackInfo fills them, onPrepareDialog
	 * reads them, and onSaveInstanceState and onCreate carry them across a restart, so a rotated
	 * screen shows the same details.
	 */
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoTitle;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated once by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll position, so both depend on that dialog having been created.
	 */
	private View trackInfoView;
    /**
     * The item whose details are being fetched. It is non-null from the context-menu choice until
     * showTrackInfo or a cancel clears it, and is saved as a parcelable so a restart can resume
     * the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
	/**
	 * Compared by hasNewBadHtml against a stream URI; restored from the "LastBad7Html"
	 * instance-state key.
	 */
	volatile String lastErrorHtml;

    // Actionbar icons
    private MenuItem refreshItem;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
	 * it exists only while the activity is started.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Broadcast intent filter manager
    private LocalBroadcastManager broadcastManager;

	// Remember last screen rotation
	private int lastRotation = -1;

	// UI elements
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to read and set the scroll position by
     * adapter index.
     */
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	// Default color for the media icons
	private int primaryColor = -536870913;
	/**
	 * Both colors are replaced by applyThemeColors, which onCreate calls with -1 and
	 * onToolbarSwatchReady calls with the swatch color.
	 */
	private int secondaryColor = -536870913;
	/**
	 * Background of the controls row, taken from the toolbar swatch when one is supplied.
	 */
	private int toolbarColor;
	/**
	 * Visibility of the current-time view on the next blink tick; titleBlinker flips it each time
	 * it runs.
	 */
	private boolean titleBlinkVisible = false;

    // Handler for updating and blinking
    private final Handler handler = new Handler();

	// Audio player state variables
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it may still
     * point at the service after an unbind in onStop.
     */
    private AudioService audioService;
	/**
	 * Set by cacheConnection; nearly every cache action checks it for null and falls back to
	 * starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private AudioCacheApi artLoader;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

    /*
	 * Called to turn the screen elements to the theme color.
	 */
	private void applyThemeColors(final int selectedColor)
	{
		// Set primary color from selected color or from theme
		if (selectedColor == -1)
        {
			// A selectedColor of -1 means no color was picked, so the primary color is read from
			// the toolbar theme attribute; when that attribute resolves to 0, primaryColor keeps
			// its previous value.
			final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		}
		else
		{
			// Any value other than -1 is used as given, for example the swatch color passed from
			// onToolbarSwatchReady.
			primaryColor = selectedColor;
		}

		// Save the widget color
		secondaryColor = primaryColor;

		// Set the widget color from the toolbar theme
		final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		// Without a toolbar theme the secondary color stays equal to the primary; with one,
		// ThemeUtils derives it from the themed context and the primary color.
		if (toolbarThemeResId != 0)
		{
			final Context themeId = ThemeUtils.getThemedContext(this, toolbarThemeResId);
			secondaryColor = ThemeUtils.getSecondaryColor(themeId, primaryColor);
		}

		// Find the main screen elements and set theme colors
		final ImageView playView = (ImageView)this.findViewById(R.id.play);
		// Every lookup is null-checked because the controls come from a ViewStub in onCreate, and
		// the stub may have been hidden when inflation returned nothing.
		if (null != playView)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if (null != pauseView)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView)this.findViewById(R.id.track_title);
		if (null != titleView)
		{
			titleView.setTextColor(primaryColor);
		}
		final TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		if (null != timeCurrentView)
		{
			timeCurrentView.setTextColor(primaryColor);
		}
		final ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView)this.findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			// The shuffle and repeat indicators start in the secondary color; updateShuffleIcon
			// and updateRepeatIcon later switch the active mode to the primary color.
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotalView = (TextView)this.findViewById(R.id.time_total);
		if (null != timeTotalView)
		{
			timeTotalView.setTextColor(primaryColor);
		}
	}

	private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toast)
	{
		// Set the playlist shuffle mode
		if (this.playlist != null)
        {
			// The local and service playlists are set separately because they may be different
			// objects; after onServiceConnected adopts the service list they can also be the same
			// one.
			this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
            	// Shuffling reorders the local list at once; SEQUENTIAL only changes the mode
            	// field here.
            	this.playlist.shuffle();
            }
		}
		// The service list may be null when the service is not bound yet or has no playlist, and
		// then only the local list and the UI change.
		Playlist serviceList = null;
		if (this.audioService != null)
        {
			serviceList = this.audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
			// The service list is shuffled only when there is no local list or when hasSameOrder
			// reports that its order differs from the local one, so a list shared with the local
			// playlist is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(this.playlist != null? !serviceList.hasSameOrder(this.playlist): true))
			{
				serviceList.shuffle();
			}
		}

		// Update the UI
		updateShuffleIcon(shuffleMode);

		// Update preferences
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
            SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode is stored by its enum name and read back with valueOf in
				// getSavedShuffleMode, so renaming a ShuffleMode constant makes valueOf throw
				// IllegalArgumentException for values already saved.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getEffectiveShuffleMode call right after this
				// sees the new mode.
				editor.commit();
			}
		}

		// Show toast
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String toast)
	{
		// Set audio service repeat mode
		if (this.audioService != null)
		{
			// The service gets the mode through its setter and the local playlist through its
			// field; both are updated so the service's playing order and the list shown here
			// agree.
			this.audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
        {
			this.playlist.repeatMode = repeatMode;
		}

		// Update the UI
		updateRepeatIcon(repeatMode);

		// Update preferences
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
            SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show toast
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons and tells them apart by the which argument;
		// the cancel listener covers the back key and touches outside, which press neither button.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the playlist manager to expand the playlist and then save it. The expander settings
	 * travel through setCurrentPlaylist, which is set before the service is started; the intent
	 * only carries resource ids and the file name.
	 */
	private void expandPlaylist()
	{
		// Load the newly expanded playlist
		final Intent intent = new Intent("com.TorteTro.Audio461432.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio461432_PlaylistManager.class);
        // The expander is built with the effective shuffle and repeat modes, so the expanded
        // playlist comes back with the modes the user picked.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio461432/playlist_23";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio461432_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461432_track_files);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461432_track_titles);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461432_track_descriptions);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461432_track_types);

		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461432_playlist.json");
		// With SAVE_AFTER_EXPANDING the manager saves the expanded list to the same file that
		// loadPlaylistFromService reads, which lets onRestart load it instead of expanding again.
		intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The animation is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR broadcast
		// whose status is ERROR_EXPANDING.
		startRefreshAnimation();
	}

	/**
	 * Builds share text for an item. A titled item gives the title plus whichever of artist, album
	 * and year are non-empty, in parentheses: e.g. title Rain, artist Ann, album Calm gives "Rain
	 * (Ann, Calm)", and album alone gives "Rain (Calm)". The URI follows after a space when
	 * isRemote is true. An untitled item falls back to its URI.
	 */
	private String getNowPlayingText(final AudioItem nowPlaying)
	{
		String nowPlayingText = "";
		if (null != nowPlaying)
		{
			if (null != nowPlaying.title && nowPlaying.title.length() > 0)
			{
				final String artist = nowPlaying.artist;
				final String album = nowPlaying.album;
				final String year = nowPlaying.year;

				final boolean validArtist = null != artist && artist.length() > 0;
				final boolean validAlbum = null != album && album.length() > 0;
				final boolean validYear = null != year && year.length() > 0;

				nowPlayingText = nowPlaying.title;
				if (validArtist || validAlbum || validYear)
                {
                    nowPlayingText += " (";
					if (validArtist)
					{
						nowPlayingText += artist;
						if (validAlbum)
						{
							nowPlayingText += ", ";
							nowPlayingText += album;
						}
						if (validYear)
						{
							nowPlayingText += ", ";
							nowPlayingText += year;
						}
					}
					else if (validAlbum)
					{
						nowPlayingText += album;
						if (validYear)
						{
							nowPlayingText += ", ";
							nowPlayingText += year;
						}
					}
					else if (validYear)
					{
						nowPlayingText += year;
					}

                    nowPlayingText += ")";
				}

                // A remote item's URI is appended after the title part, e.g. "Rain (Ann)" for a
                // remote item gives "Rain (Ann) " followed by its URI.
                if (nowPlaying.isRemote())
                {
                	if (nowPlayingText.length() > 0)
                	{
                		nowPlayingText += " ";
                	}
                	nowPlayingText += nowPlaying.uri;
                }
			}
			else if (null != nowPlaying.uri && nowPlaying.uri.length() > 0)
			{
				// An untitled item shows its bare URI, without the artist, album or year.
				nowPlayingText = nowPlaying.uri;
			}
		}
		// The text is always wrapped in the listening_to format; for a null item, or an item with
		// neither title nor URI, the format receives an empty argument.
		return this.getString(R.string.listening_to, nowPlayingText);
	}

	private int getRingtoneTypeName(final int ringtoneType)
	{
		// Maps a RingtoneManager type constant to its label resource; any other value throws
		// IllegalArgumentException, and the callers in this class pass only these three constants.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				return R.string.ringtone;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return R.string.notification_sound;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				return R.string.alarm_sound;
			}
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

    private boolean hasNewBadHtml(final String html)
	{
		// True for a non-null value that differs from lastErrorHtml; a null URI or one equal to
		// lastErrorHtml gives false.
		return null != html && !html.equals(lastErrorHtml);
	}

	private boolean isCachedFileAvailable(final String fileName)
	{
		// The service and a non-empty name are checked first so the File is only built from a real
		// cache path; the result depends on the file existing on disk right now.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private static boolean isExternalStorageMounted()
	{
		final String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount or a missing card returns false, which
		// makes setRingtoneFromTrack refuse.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean canWriteSettings()
	{
		boolean hasPermission = true;
		// Before API 23 (M) the WRITE_SETTINGS permission needs no runtime grant, so older devices
		// always report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	private boolean hasPhoneService()
	{
		final TelephonyManager tMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, such as on
		// a Wi-Fi-only tablet, reports false and hides or blocks the ringtone option.
		return tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setTrackTitle(final String title)
	{
        // statusText is stored before the view lookup so the text is kept even when the view
        // cannot be found.
        statusText = title;
		// onStop and playTrack set titleView to null, so the view is looked up again here on the
		// next use.
		if (titleView == null)
        {
			titleView = (TextView)Audio461432.this.findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

    @Override
	protected String getActivityTitleForAnalytics()
	{
        // The analytics title is the same string resource used for the toolbar title in onCreate.
        return this.getString(R.string.Audio461432_activity_title);
	}

    @Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from the activity_000_classes string array.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

    private SharedPreferences getPrefs()
	{
		// The preference file name is fixed rather than derived from this class's name; it holds
		// PLAYLIST_MODE and REPEAT_MODE, while the list position lives in the activity's own
		// getPreferences file.
		return this.getSharedPreferences("com.TorteTro.AudioActivity", MODE_PRIVATE);
	}

    private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		// getSavedShuffleMode returns null only when getPrefs returns null, because a missing key
		// yields SEQUENTIAL; so a fresh install gives SEQUENTIAL, and the playlist and service
		// fallbacks below run only without a preference file.
		Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (this.playlist != null)
            {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

    private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Stored names go through valueOf, so a string that is not a ShuffleMode constant
			// throws IllegalArgumentException here.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		// Same order as the shuffle lookup: the saved mode, defaulting to OFF, normally decides,
		// and the playlist, the service and finally OFF are used only when there is no preference
		// file.
		Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null)
		{
			if (this.playlist != null)
            {
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

    private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// As for the shuffle mode, an unknown stored name makes valueOf throw
			// IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/*
	 * Returns the analytics event name for this activity type.
	 */
	private static String getEventName()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

    private void loadPlaylistFromService(final long maxAge)
	{
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
		// PlaylistManagerReceiver takes the loaded list from getCurrentPlaylist or, on NOT_LOADED,
		// calls expandPlaylist.
		final Intent intent = new Intent("com.TorteTro.Audio461432.PlaylistManager.action.LOAD", null, Audio461432.this, Audio461432_PlaylistManager.class);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461432_playlist.json");
		// maxAge is how old, in milliseconds, the saved file may be to count; onCreate and
		// onRestart pass 86400000, one day, and onCreate passes 0 while track info is showing or
		// pending.
		intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/*
	 * Display the track info dialog with the
	 * track information.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
        // Both markers are cleared before the dialogs change, so an onSaveInstanceState after this
        // point does not save the item and a restart does not start the same fetch again.
        this.trackInfoTask = null;
        this.trackInfoItem = null;

		if (handler != null)
		{
			// The handler was created with the activity on the main thread, so the dialog calls
			// below run there whichever thread delivers the result.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove the old waiting dialog
					removeDialog(3);

					// A file with a result uses its tags; a live stream or a missing result uses
					// TrackInfo2.empty(), so those fields come out blank.
					TrackInfo2 tags = (trackInfo != null && !item.type.isLiveStream()) ? trackInfo : TrackInfo2.empty();
					// If valid stream information was retrieved
					if (item.type.isLiveStream() && trackInfo != null && trackInfo != TrackInfo2.empty())
					{
						// Construct the text for the info popup
						final String lineSeparator = System.getProperty("line.separator");

						// The stream's current song goes under the item title after an empty line,
						// e.g. item "Radio One" and song "Song A" give "Radio One", a blank line,
						// then "Song A".
						if (trackInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						String shoutCastText = "";
						// The stream block lists status (online when status is non-zero),
						// current and unique listeners, peak, maximum and bitrate, one per line.
						final String shoutCastStatusText = Audio461432.this.getString(trackInfo.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline);
						shoutCastText += (shoutCastStatusText + lineSeparator);
						shoutCastText += Audio461432.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator;
						shoutCastText += Audio461432.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator;
						shoutCastText += Audio461432.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator;
						shoutCastText += Audio461432.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
						trackInfoShoutcast = shoutCastText;
					}
					else
					{
						// For files the tag title is preferred over the playlist title, which is
						// used only when the tags have no title.
						trackInfoTitle = (tags.getSongTitle().length() > 0) ? tags.getSongTitle() : item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year come from a file's metadata; for a live stream they
					// are blanked, which hides those sections in onPrepareDialog.
					trackInfoArtist = tags.artist;
					trackInfoAlbum = tags.album;
					trackInfoYear = tags.year;
					// The description always comes from the playlist item, not from the tags.
					trackInfoDescription = item.description;
					// Scroll is reset to the top for fresh details; only a restart restores a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// Show the track info popup
					showDialog(2);

					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Brings the cache records for the playlist's items in line with the files on disk and with
	 * the player's state, running off the main thread. It reads the activity's fields and calls
	 * the cache and audio services from the background thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be set before execute, since doInBackground dereferences it at once.
		 */
		Audio461432 activity;

		@Override
		protected Boolean doInBackground(final Void... params)
		{
			// Becomes true when any record changed, which makes onPostExecute redraw the list.
			boolean cacheStateChanged = false;

			final Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null)
			{
				// storageReady decides whether a downloaded file can count as present at all;
				// allowDownloading decides whether queued items are handed to the downloader
				// again.
				final boolean storageReady = NetworkState.canUseCache();
				final boolean allowDownloading = NetworkState.isConnected();

				// If the audio service is created
				if (activity.audioService != null)
                {
					// The current item is only looked at when the service is playing this same
					// playlist; otherwise AudioItem.empty() is used as the comparison item.
					final boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem nowPlaying = isPlaylistPlaying? activity.audioService.getCurrentItem(): AudioItem.empty();

					final int count = activity.playlist.size();
					// isCancelled is checked on every item so the cancel(true) from onStop ends
					// the scan early.
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						final AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							final String audioUri = audioItem.uri;
							final boolean isNowPlaying = audioItem.isSameTrack(nowPlaying);

							if (activity.audioCacheService.hasItem(audioUri))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);

								// A record marked downloaded loses the mark when storage is
								// unusable or its file is gone, e.g. after the card is removed
								// every downloaded record is reset on the next sync.
								if (cacheItem.downloaded)
								{
									if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setDownloaded(audioUri, false);
										cacheStateChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A record in the DOWNLOADED state without the downloaded mark
									// gets the mark when its file exists, and otherwise falls back
									// to NONE.
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(audioUri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									cacheStateChanged = true;
								}

								// If queued
								final CacheItem.CacheState state = cacheItem.state;
								// Queued items are re-queued only while the network is connected,
								// and only when the item is downloadable and not a live stream.
								if (allowDownloading &&
									state == CacheItem.CacheState.QUEUED)
								{
									// Live streams have no end, so they are never queued for
									// download.
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								}
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !isNowPlaying))
                                {
									// Make sure the state is stopped
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
									cacheStateChanged = true;
								}
							}

							// If now playing
							if (isPlaylistPlaying && isNowPlaying)
							{
								// The current track's record mirrors the service: STREAMING or
								// PLAYING while playing, PAUSED while paused; when stopped the
								// record is left as it is.
								if (activity.audioService.isPlaying())
                                {
									if (activity.audioService.isStreaming())
                                    {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
									}
									else
                                    {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
									}
									cacheStateChanged = true;
								}
								else if (activity.audioService.isPaused())
                                {
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
									cacheStateChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the disk checks run; play states are left
					// alone because there is nothing to compare them with.
					final int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						final AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							final String audioUri = audioItem.uri;
							if (activity.audioCacheService.hasItem(audioUri))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
								if (cacheItem.downloaded)
								{
									if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setDownloaded(audioUri, false);
										cacheStateChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(audioUri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									cacheStateChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				final AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return cacheStateChanged;
		}

		@Override
		protected void onPostExecute(final Boolean result)
		{
			// onPostExecute runs on the main thread; the list is redrawn only when the task was
			// not cancelled and something changed.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	private void refreshList()
	{
        // onCreate sets recyclerView before any call to this, so the null return only matters for
        // calls made outside the normal create path.
        if (recyclerView == null)
        {
            return;
        }

        PlaylistAdapter playlistAdapter;
		// The adapter is created once with this activity as both listeners; later calls only give
		// it the new playlist so the view keeps its rows and scroll state.
		if (recyclerView.getAdapter() == null)
		{
            playlistAdapter = new PlaylistAdapter(this,
                    this,
                    this, playlist, R.layout.audio_list_row_audio461432);
            recyclerView.setAdapter(playlistAdapter);
		}
		else
		{
            playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
		}

        // Restore the last list index
		restoreListPosition();

		// If the playlist is null then we are done
		if (playlist == null || audioService == null)
		{
			return;
		}

		// A requested track plays only when the service is stopped, or paused on a different
		// playlist; e.g. autoPlayTrack 3 with the service paused on this same list is not played,
		// so a paused position is not lost. The request is cleared either way.
		if (autoPlayTrack >= 0)
		{
			final boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
			    (audioService.isPaused() && !sameAsCurrent))
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else
		{
			// Without an auto-play request and without playFirstOnLoad there is nothing to start.
			if (!playFirstOnLoad)
			{
				return;
			}
            final boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
				(audioService.isPaused() && !sameAsCurrent))
			{
				playTrack(0);
			}
		}
		// Reached after the auto-play branch or after the play-first branch, so the play-first
		// request is used up once a service and playlist are both present.
		playFirstOnLoad = false;
	}

	/*
	 * Save the current list position to the preferences.
	 */
	private void saveListPosition()
	{
		if (null != layoutManager)
        {
            // The first fully visible row is saved; when no row is fully visible (NO_POSITION)
            // index 0 is saved, so the list reopens at the top.
            final int recyclerViewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = recyclerViewPosition != RecyclerView.NO_POSITION? recyclerViewPosition: 0;

			// Uses the activity's own preference file, separate from the getPrefs file that holds
			// the modes.
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
                final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					// Save the list index
					edit.putInt("listIndex", index);

					// The player state and current track are written beside the list index;
					// restoreListPosition reads only the index.
					if (playlist != null)
					{
						// Save the playlist state
						edit.putString("playerState", playlist.playerState.name());

						// Save the current track
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Commit the changes
					edit.commit();
				}
			}
		}
	}

	/*
	 * Restore the list position to the last remembered position.
	 */
	private void restoreListPosition()
	{
		// Read the last list index from the preferences
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Index 0 is used when nothing was saved, which shows the top of the list.
			int index = prefs.getInt("listIndex", 0); // Show top of playlist by default
			if (layoutManager != null)
            {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/*
	 * @return Returns true if the audio service is playing this playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isPlayingThisPlaylist = false;
		if (audioService != null && playlist != null)
		{
            // isSamePlaylist decides what "this playlist" means; with no service or no playlist
            // the answer is false, which disables the seek bar and ignores service broadcasts.
            isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isPlayingThisPlaylist;
	}

	// Define the callbacks for the service binding, passed to bindService()
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
        public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service arrives through the binder's serviceRef; if get() returns null, the null
			// checks below skip all playlist work.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

			serviceBound = true;
			// The seek bar is refreshed right after binding because progress, duration and title
			// all come from the service.
			updateSeekBar();

			// Reopening while the service is paused on this playlist starts the blinking current
			// time at once.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
				if (titleBlinker != null)
                {
					titleBlinker.start();
				}
			}

			// If the audio service has a playlist
			if (playlist != null && audioService != null)
			{
				// Get the service playlist
				final Playlist serviceList = audioService.getPlaylist();

				// An empty service receives this playlist with start position 0 and auto-resume
				// off, so binding alone does not start playback.
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else
                {
					// If the service playlist is the same as current
					if (playlist.isSamePlaylist(serviceList))
					{
						// Update the UI from the service playlist
						playlist = serviceList;
						// When both lists are the same playlist the service's object is adopted,
						// so the list and the service share one current index and play state.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
                        // The adapter is given the service list so the highlighted row follows the
                        // track the service is playing.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(serviceList);
                        }
					}
				}

				// Auto-play is also handled here because the playlist may have loaded before the
				// service connected; clearing both flags stops refreshList from starting the track
				// again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				}
				else if (playFirstOnLoad)
				{
					playTrack(0);
					playFirstOnLoad = false;
				}
			}

			// The icons are updated after binding because the effective modes can come from the
			// service's playlist.
			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	// Define the callbacks for the cache service binding
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
        public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Like the audio binding, the cache service comes from the binder's serviceRef.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is selected first, and then the activity's own cache file is
			// merged into it with mergeAndDelete.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio461432_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Losing the cache service also drops artLoader.
			cacheServiceBound = false;
			artLoader = null;
		}
	};

	// Update the seekbar
    private Runnable progressRunnable = new Runnable()
	{
		@Override
        public void run()
		{
			// The runnable stops when there is no service, or when onStop has cleared seekBar, so
			// the update loop ends on its own.
			if (audioService == null)
			{
				return;
			}

			if (seekBar == null)
			{
				return;
			}

			// A position of -1 is written to the bar unchanged and the time text shows 0:00.
			final int progress = audioService.getCurrentPosition();
			if (progress != -1)
			{
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			}
			else
			{
				seekBar.setProgress(progress);
				setCurrentTimeText("0:00");
			}

			// It posts itself again every 1000 ms only while the service is playing; a pause or
			// stop ends the loop until updateSeekBar starts it again.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	private void setTotalTimeText(final String time)
	{
		// onStop does not clear this view, but it is looked up lazily in case the controls were
		// inflated after the first call.
		if (totalTimeView == null)
        {
			totalTimeView = (TextView)Audio461432.this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(final String time)
	{
		if (currentTimeView == null)
        {
			currentTimeView = (TextView)Audio461432.this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void startRefreshAnimation()
	{
		// Before onCreateOptionsMenu runs there is no refresh item, so the request is remembered
		// in progressPending and started once the menu is built.
		if (refreshItem != null)
        {
			// Start actionbar animation
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
		}
		else
		{
			// Start once the action item is ready
			progressPending = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
        {
			// Stop actionbar animation
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clearing the pending flag stops a later menu creation from starting an animation for
		// work that has already finished.
		progressPending = false;
	}

	private void setRingtoneFromTrack(final int trackIndex, final int ringtoneType)
	{
        // If the external storage is not mounted then we can't set ringtones
		final boolean externalStorageAvailable = isExternalStorageMounted();
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and phone service for ringtones only; each failure shows a toast and sends nothing.
		if (externalStorageAvailable)
        {
			if (playlist != null)
            {
				AudioItem audioItem = null;
				// An invalid index leaves audioItem null and leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(trackIndex))
                {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null)
				{
					// A live stream cannot become a ringtone, so the toast names the ringtone type
					// that was asked for.
					if (audioItem.type.isLiveStream())
					{
						final String typeName = Audio461432.this.getString(getRingtoneTypeName(ringtoneType));
						Toast.makeText(Audio461432.this, Audio461432.this.getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
						return;
					}
					// Ringtones need a phone service
					if (!hasPhoneService() &&
						ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist folder and the type go to SetRingtoneService, which
					// reports back through the RINGTONE_SET and ERROR broadcasts.
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(Audio461432.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio461432.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
        {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getString(getRingtoneTypeName(ringtoneType))), Toast.LENGTH_LONG).show();
		}
	}

	private void requestSaveWithPermission(final int requestCode, final int arg)
	{
		// The request is stored before any permission check because the dialog, the system prompt
		// and onRequestPermissionsResult all run later and read these fields.
		pendingPermissionRequest = requestCode;
		pendingPermissionArg = arg;

		// Writing the ringtone file needs WRITE_EXTERNAL_STORAGE; without it the code either
		// explains first or asks the system directly.
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The stored request code (1, 2 or 3) is used so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio461432.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        // Refusing the explanation or cancelling it forgets the
                                        // pending request so a later settings result cannot
                                        // trigger it.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                    }
                                    default:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            }
                        });
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
			}
		}
		else
		{
			// With the permission already granted the action runs at once: code 1 sets a ringtone,
			// 2 a notification sound and 3 an alarm sound; other codes do nothing.
			switch (requestCode)
			{
				case 1:
				{
					setRingtoneFromTrack(arg, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setRingtoneFromTrack(arg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setRingtoneFromTrack(arg, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// The pending state is cleared here because no asynchronous result will arrive for a
			// granted request.
			pendingPermissionRequest = -1;
			pendingPermissionArg = -1;
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, final int arg)
	{
		// Stored first because the settings screen returns through onActivityResult, which resumes
		// the request from these fields.
		pendingPermissionRequest = requestCode;
		pendingPermissionArg = arg;

		// Show an explanation to the user *asynchronously* -- don't block
		// this thread waiting for the user's response! After the user
		// sees the explanation, try again to request the permission.
		showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Opens the system screen where the user allows this app to modify
								// system settings; request code 50 is matched in onActivityResult.
								final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.TorteTro"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionRequest = -1;
								pendingPermissionArg = -1;
								break;
							}
							default:
							{
								pendingPermissionRequest = -1;
								pendingPermissionArg = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
					}
				});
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
		// Only expandable playlists are reloaded when returning to the activity.
		if (this.playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus playlistStatus = Audio461432_PlaylistManager.getStatus(Audio461432.this);
			// A list left EXPANDED by the manager is expanded again; a SAVED list is loaded from
			// its file if it is at most one day old. Other statuses do nothing.
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylistFromService(86400000);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Save broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar
		this.setToolbarTitle(R.string.Audio461432_activity_title);

        // Setup the music buttons
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls come from a ViewStub; when inflation returns nothing the stub is hidden,
        // and later view lookups simply find nothing.
        if (null != controlsStub)
        {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id from its own layout file instead of
			// taking one from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			View view = controlsStub.inflate();
			if (view == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
		// them often; the other buttons are only wired to onClick.
		if (playButton == null)
		{
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null)
        {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
        {
			pauseButton.setOnClickListener(this);
		}
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Setup the list
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the RecyclerView's own size, which lets it skip re-measuring on
        // adapter updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Read the app label's string id
        if (appNameId == -1)
        {
            // Resolved once; the guard keeps an earlier value.
            appNameId = AppInfo.getAppNameId(this);
        }

        // See if this is a restarted activity
        boolean trackInfoPending;
		// On a restart the track info state, title, refresh flags and expandability come from the
		// bundle instead of being computed again.
		if (savedInstanceState != null)
		{
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			// A saved item means a fetch was in progress, so it counts as pending even if the
			// dialog was not yet showing.
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
            {
                trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is put back at once so the screen does not flash the default text
			// before the service connects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		// Read the launch options
		final Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is missing, which means no track is started on launch.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared after the intent is read, so launching never plays index 0 by itself.
		playFirstOnLoad = false;

		// See if the playlist manager already handles the playlist
		if (!Audio461432_PlaylistManager.isLoadingOrExpanding(this))
        {
			// Read playlist JSON and create list adapter
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio461432_track_types, R.array.Audio461432_track_files);
			// An expandable list is requested from the manager and arrives later through
			// PlaylistManagerReceiver; a plain list is built below and shown at once.
			if (playlistExpandable)
			{
				refreshNeeded = true;
				long maxAge = 86400000; // Load from saved playlist file if it exists
				// While track info is showing or pending the age limit is 0 instead of one day.
				if (showingTrackInfo || trackInfoPending)
                {
					maxAge = 0;
				}
				this.loadPlaylistFromService(maxAge);
			}
			else
            {
				// Create adapter
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id as in expandPlaylist, so isSamePlaylist can match this list against
                // the one the service already holds.
                expander.id = "Audio461432/playlist_23";
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio461432_track_files, R.array.Audio461432_track_titles, R.array.Audio461432_track_descriptions, R.array.Audio461432_track_types);
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getEffectiveShuffleMode();
                resourceExpander.repeatMode = getEffectiveRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                // The built list is shown at once; refreshList also handles auto-play when the
                // service is already connected.
                this.playlist = resourceExpander.build();
				refreshList();
			}
		}
		else
        {
			// When the manager is already loading or expanding, no new request is sent; a fresh
			// start still works out expandability, while a restart keeps the values read from the
			// bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio461432_track_types, R.array.Audio461432_track_files);
				refreshNeeded = playlistExpandable;
			}
			// An expansion in progress restarts the spinner, which the EXPANDED broadcast will
			// stop.
			if (Audio461432_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Set audio stream type
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display an ad
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // The rotation at creation is remembered in lastRotation.
        final Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}

		// Apply the colors to the rest of the UI elements
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is on, the share item is always shown as an action with its share icon;
		// otherwise it is removed.
		if (showShareAction)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		// The refresh item exists only for expandable playlists; an animation requested before the
		// menu existed starts here now that refreshItem is set.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class receives the inflater and the menu to add its own items.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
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
		// Any running info fetch is cancelled and the service reference dropped before the base
		// class tears down.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	// Handle options menu choices
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Stop is sent as an intent to the service using the stop action it reports.
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Audio461432.this, audioService.getClass()));
				}
				handled = true;
				break;
			}

            // The shuffle cases leave handled false, so these items also go on to the base class.
            case R.id.shuffle_mode_on:
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // The repeat items are acted on only when there is a playlist; without one they fall
            // through to the base class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

			case R.id.share:
			{
				String nowPlaying = "";
				// With a track loaded the service's own now-playing text is used, except when it
				// is empty or equals the no_track string.
				if (this.audioService != null &&
					this.audioService.hasTrack())
				{
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(this.getString(R.string.no_track)))
					{
						nowPlaying = this.getString(R.string.listening_to, title);
					}

					final AudioItem nowPlayingItem = this.audioService.getCurrentItem();
					if (nowPlayingItem != null)
                    {
						// A remote current item adds its URI after the text, e.g. a listening_to
						// text, a space, then the stream address.
						if (nowPlayingItem.isRemote())
                        {
							if (nowPlaying.length() > 0)
                            {
								nowPlaying += " ";
							}
							nowPlaying += nowPlayingItem.uri;
						}
					}
				}
				else if (this.playlist != null)
                {
					// Without a service track, the playlist's current item is shared only when it
					// has a current index.
					if (this.playlist.getCurrentIndex() != -1)
					{
						final AudioItem nowPlayingItem = this.playlist.getCurrentItem();
						nowPlaying = this.getNowPlayingText(nowPlayingItem);
					}
				}

				// Make sure Listening to is included
				if (nowPlaying.length() == 0)
				{
                    // When nothing else applies the text names the app, so the share text is never
                    // empty.
                    final String appName = AppInfo.getAppName(this, this.appNameId);
					nowPlaying = this.getString(R.string.listening_to, appName);
				}

				// Create an intent to show options to the user
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				// ACTION_SEND with text/plain lets the user pick any app that accepts plain text.
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.goto_current_track:
			{
                // This item only tells the user there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved before expanding so restoreListPosition, called by
				// refreshList when the expanded list arrives, returns to the same place.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
		        Analytics.logEvent("Audio", "Refresh", "Audio461432");
		        handled = true;
		        break;
			}
		}
		return handled ||
			   super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Handle user clicks for buttons
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play hands this playlist to the service and starts at the playlist's current index,
			// or index 0 when there is no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Start the new track
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent bindIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final int index = this.playlist != null? this.playlist.getCurrentIndex(): 0;
					bindIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);
					bindIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
					startService(bindIntent);

					getEventName();
					getActivityTitleForAnalytics();
			        Analytics.logEvent("Audio", "Play", "Audio461432");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, Audio461432.this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
			else if (id == R.id.next)
			{
				// Next and previous go to the service only when it is playing this playlist;
				// otherwise they only move the local current index and redraw the list, without
				// starting playback.
				if (isPlayingThisPlaylist())
                {
					startService(new Intent(audioService.getNextAction(), null, Audio461432.this, audioService.getClass()));
				}
				else
                {
					// Move to the next track without playing
					if (this.playlist != null)
                    {
						// MANUAL tells the playlist the move was made by the user.
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio461432.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
                {
					startService(new Intent(audioService.getPreviousAction(), null, Audio461432.this, audioService.getClass()));
				}
				else
                {
					// Move to the previous track without playing
					if (this.playlist != null)
                    {
						this.playlist.previous();
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio461432.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
				// SEQUENTIAL, each with a toast.
				final Playlist.ShuffleMode shuffleMode = this.getEffectiveShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
                    this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
			}
			else if (id == R.id.indicator_repeat)
            {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing
				// the new mode in a toast.
				final Playlist.RepeatMode repeatMode = this.getEffectiveRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
				}
			}
		}
	}

	/**
	 * Publishes the playlist through setCurrentPlaylist before starting the SAVE request. It uses
	 * the same file name as LOAD and EXPAND.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.TorteTro.Audio461432.PlaylistManager.action.SAVE", null, Audio461432.this, Audio461432_PlaylistManager.class);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461432_playlist.json");
		Audio461432_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Called just before the menu is shown.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        // Runs each time the menu opens, so the checked shuffle and repeat entries always show the
        // current effective modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				final Playlist.ShuffleMode shuffleMode = this.getEffectiveShuffleMode();
                // SEQUENTIAL checks "off" and any other mode checks "on".
                final int mode = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on;
				final MenuItem selectedItem = sub.findItem(mode);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

        item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				final Playlist.RepeatMode repeatMode = this.getEffectiveRepeatMode();
				// OFF, and any mode not listed below, checks the repeat-off entry.
				int mode = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
				final MenuItem selectedItem = sub.findItem(mode);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a fetch is pending, which is how onCreate knows to resume
        // it.
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing and its view exists;
		// otherwise no offset is saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		// The refresh flags are saved so the recreated menu and spinner match what was showing.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
    protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Player type preference is re-read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to Service if it is running
		if (!this.serviceBound && !bindRequested)
		{
			// Set before binding so a second onStart or a playTrack before onServiceConnected does
			// not bind again.
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action tells it
			// why it was started.
			Intent bindIntent = new Intent("com.TorteTro.audio.action.START", null, Audio461432.this, AudioService.class);
			bindIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Make sure the audio service receiver is created
		if (audioServiceReceiver == null)
		{
            // These receivers are registered with LocalBroadcastManager, so they only receive
            // broadcasts sent inside this app's process.
            final IntentFilter intentFilter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.TorteTro.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
            final IntentFilter intentFilter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
            IntentFilter intentFilter = new IntentFilter("com.TorteTro.Audio461432.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.TorteTro.Audio461432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.TorteTro.Audio461432.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.TorteTro.Audio461432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.TorteTro.Audio461432.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes the controls at once; onServiceConnected refreshes them again once the service
		// arrives.
		updateSeekBar();
	}

    @Override
    public void onStop()
    {
        super.onStop();

		// Save the expandable playlist unless the manager is already saving it
		if (this.playlistExpandable &&
			!Audio461432_PlaylistManager.isSavingOrExpanding(this))
		{
			// Saving on stop keeps the file fresh for the next load, but is skipped while the
			// manager is already saving or expanding.
			savePlaylist();
		}

		// Stop any pending cache sync task
		if (cacheSyncTask != null)
		{
			// Cancelling with interrupt lets the loop's isCancelled check end the scan.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from audio service
		if (serviceBound)
		{
            // Both flags are reset so the next onStart binds again.
            this.unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear UI references
		titleView = null;
		// The seek bar is cleared so the progress runnable stops at its next run; updateSeekBar
		// finds it again.
		seekBar = null;

		// Cancel the animation
		this.stopRefreshAnimation();
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Dialog 2 shows the details; its content is filled in onPrepareDialog, which runs
            // before each showing, so one created dialog can show different tracks.
            case 2:
            {
                // Create the track info view
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Closing the dialog clears the flag so a restart does not show it again.
                        showingTrackInfo = false;
                    }
                });
                // Handle touch outside the dialog
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            // Dialog 3 is the indeterminate wait shown while details are fetched; the fetch itself
            // starts in onPrepareDialog.
            case 3:
            {
                // Show the progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Handle cancel
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the fetch and forgets the item, so showTrackInfo is not
                        // expected and a restart does not resume it.
                        if (Audio461432.this.trackInfoTask != null)
                        {
                            Audio461432.this.trackInfoTask.cancel(true);
                            Audio461432.this.trackInfoTask = null;
                            Audio461432.this.trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId)
        {
			case 2:
			{
				// Content is filled only when the dialog is meant to be showing and its view
				// exists.
				if (showingTrackInfo && trackInfoView != null)
				{
					final TextView headingView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (headingView != null)
					{
						// An empty or missing title shows the track_has_no_title string.
						headingView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle: Audio461432.this.getString(R.string.track_has_no_title));
					}

					// Set the artist heading
					final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section, here artist and likewise album, year, stream info and
					// description, shows its heading, divider and text only when its value is
					// non-empty, and hides all three otherwise.
					if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}

					// Set the album heading
					final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}

					// Set the year heading
					final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null &&
						trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}

					// Set the shoutcast info heading
					final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					// Set the description heading
					final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new text is laid out;
							// scrolling at once could hit a view that is not yet tall enough.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

            case 3:
            {
                // Preparing dialog 3 starts the fetch for the pending item; without an item the
                // dialog is removed below.
                final AudioItem pendingTrackInfoItem = trackInfoItem;
                if (pendingTrackInfoItem != null)
                {
                    if (pendingTrackInfoItem.type.isLiveStream())
                    {
                        // A live stream is queried with TrackLoader only when hasNewBadHtml is
                        // true; otherwise empty details are shown at once.
                        if (hasNewBadHtml(pendingTrackInfoItem.uri))
                        {
                            // Load the live stream information
                            this.trackInfoItem = pendingTrackInfoItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo2 result)
                                {
                                    showTrackInfo(pendingTrackInfoItem, result);
                                }
                            };
                            final TrackLoader trackLoader = new TrackLoader(listener);
                            this.trackInfoTask = trackLoader;
                            trackLoader.execute(new String[] {pendingTrackInfoItem.uri});
                        }
                        else
                        {
                            showTrackInfo(pendingTrackInfoItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        // Remember this track
                        this.trackInfoItem = pendingTrackInfoItem;

                        // Files use the same listener, which passes the result to showTrackInfo
                        // together with the item captured here.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 result)
                            {
                                showTrackInfo(pendingTrackInfoItem, result);
                            }
                        };

                        // Assets are read through a file descriptor. A non-empty
                        // playlist.folder is put in front of the URI, e.g. folder "sounds"
                        // and uri "rain.mp3" give "sounds/rain.mp3".
                        if (pendingTrackInfoItem.isAsset())
                        {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            this.trackInfoTask = assetInfoTask;
                            try
                            {
                                String audioUrl = pendingTrackInfoItem.uri;
                                // Without a playlist the folder falls back to the playlist id
                                // string.
                                final String fileFolder = this.playlist != null ? this.playlist.folder
                                        : "Audio461432/playlist_23";
                                if (fileFolder != null && !"".equals(fileFolder))
                                {
                                    audioUrl = fileFolder + "/" + audioUrl;
                                }
                                // openFd fails with IOException when the asset is missing or
                                // stored compressed; the catch below then shows the item's own
                                // title and description with empty tags.
                                final AssetFileDescriptor afd = this.getAssets().openFd(audioUrl);
                                assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (final IOException e)
                            {
                                e.printStackTrace();

                                // Indicate that we are no longer trying to get info
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Remove the old waiting dialog
                                            removeDialog(3);

                                            // Construct the text for the popup
                                            trackInfoTitle = pendingTrackInfoItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = pendingTrackInfoItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            // Show the track info popup
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Files that are not assets have their tags read from their URI.
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {pendingTrackInfoItem.uri});
                        }
                    }
                }
                else
                {
                    // Indicate that we are no longer trying to get info
                    if (handler != null)
                    {
                        // With no pending item, such as a wait dialog restored after its fetch
                        // ended, dialog 3 is simply removed.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onTrackClick(int itemIndex)
	{
		// A negative index, which is not a valid row, is ignored.
		if (itemIndex < 0)
		{
			return;
		}

		// Play the new track
		playTrack(itemIndex);

		// Send the event to analytics
		getEventName();
		getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio461432");
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex)
    {
        // Each entry's group id is the action and its item id is the track index, which is how
        // onContextItemSelected learns which track was pressed.
        if (this.playlist != null && playlist.isValidIndex(itemIndex))
        {
            final AudioItem selectedItem = this.playlist.getItem(itemIndex);
            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.title);
                // Group 6 opens the track info flow.
                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // If ringtone features are enabled
            if (ringtoneEnabled &&
                hasPhoneService())
            {
                // The ringtone entry also needs phone service, since a device without telephony
                // cannot ring.
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            // If notification sound features are enabled
            if (notificationEnabled)
            {
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            // If alarm sound features are enabled
            if (alarmEnabled)
            {
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            // If share features are enabled
            if (shareEnabled)
            {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

	/**
	 * The item id is the track index set in onCreateTrackContextMenu. An id of -1 goes straight to the
	 * base class.
	 */
	@Override
    public boolean onContextItemSelected(final MenuItem item)
	{
		boolean handled = false;
		// The item id carries the track index set when the menu was built.
		int itemIndex = item.getItemId();
		if (itemIndex != -1)
		{
			switch (item.getGroupId())
			{
                case 1:
                {
                    if (this.ringtoneEnabled)
                    {
                        // Write-settings access is needed first; with it the storage permission is
                        // checked next, and without it the user is sent to the settings screen,
                        // which returns through onActivityResult.
                        if (this.canWriteSettings())
                        {
                            this.requestSaveWithPermission(1, itemIndex);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                }

                case 2:
                {
                    if (this.notificationEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestSaveWithPermission(2, itemIndex);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                }

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestSaveWithPermission(3, itemIndex);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                }

				case 4:
				{
					if (this.shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(itemIndex);
							if (selectedItem != null)
							{
								String nowPlaying = this.getNowPlayingText(selectedItem);
								// Share text uses the same builder as the share action, falling
								// back to naming the app.
								if (nowPlaying.length() == 0)
								{
									final String appName = AppInfo.getAppName(this, this.appNameId);
									nowPlaying = this.getString(R.string.listening_to, appName);
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(Audio461432.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio461432.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				}

                case 6:
                {
                    // Track info
                    if (this.playlist != null)
                    {
                        final AudioItem pendingTrackInfoItem = this.playlist.getItem(itemIndex);
                        if (pendingTrackInfoItem != null)
                        {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads it to start the fetch.
                            this.trackInfoItem = pendingTrackInfoItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }

                case 11:
                {
                    // Play the offline track
                    if (this.playlist != null)
                    {
                        // Groups 11 to 19 act on cache and playback for the chosen track; 11
                        // downloads a track and then plays it.
                        final AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null &&
                            (audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()))
                        {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntents that differ only in extras would otherwise
                            // match and replace each other.
                            final int requestCode = IdGenerator.next();
                            final Playlist playlist  = this.playlist;
                            final String title = audioItem.title;

                            // Pass the request to the AudioService
                            Intent intent = new Intent("com.TorteTro.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.TorteTro.extra.TRACK_INDEX", itemIndex);
                            intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

                            // Identify the playlist
                            if (playlist != null)
                            {
                                intent.putExtra("com.TorteTro.extra.PLAYLIST_ID", playlist.id);
                            }
                            // The prefix, the playlist id and the load PendingIntent let the
                            // service find or reload this playlist when the download finishes.
                            intent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX", Audio461432_PlaylistManager.getPrefix());

                            // Pass the title
                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.TorteTro.extra.TITLE", title);
                            }

                            // Create a pending intent to reload the playlist
                            Intent loadIntent = Audio461432_PlaylistManager.createLoadIntent(this, "Audio461432_playlist.json");
                            intent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Create the pending intent to send to the audio service
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            // Without the cache service bound, a DOWNLOAD intent with AUTOPLAY
                            // true and the same PendingIntent asks it to play once done.
                            if (pendingIntent != null)
                            {
                                if (this.audioCacheService != null)
                                {
                                    // Play the offline track
                                    this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    // Start a download that plays when done
                                    final Intent anotherIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    anotherIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                                    anotherIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                                    anotherIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(anotherIntent);
                                }

                                // Send the event to analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio461432");
                            }
                            else
                            {
                                // Unable to start the audio service
                                Toast.makeText(Audio461432.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case 12:
                {
                    // Download
                    if (this.playlist != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null &&
                            (audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()))
                        {
                            // Group 12 only queues the download; the fallback intent sets AUTOPLAY
                            // false so nothing plays when it finishes.
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                final Intent anotherIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                anotherIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                                anotherIntent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                                startService(anotherIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case 13:
                {
                    // Cancel download
                    if (this.playlist != null && this.audioCacheService != null)
                    {
                        // Group 13 can cancel only through a bound cache service; without one
                        // nothing happens.
                        final AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }

                // Groups 14 and 15 both play the track.
                case 14:
                case 15:
                {
                    // Play
                    this.playTrack(itemIndex);

                    // Send the event to analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio461432");
                    handled = true;
                    break;
                }

                // Group 16 pauses only when the pressed row is the current track of the playlist
                // the service is playing; other rows are ignored.
                case 16:
                {
                    // Pause context
                    if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(itemIndex))
                    {
                        // Cancel the next track
                        audioService.startPosition = 0;
                        // Start position 0 and auto-resume off keep the service from resuming on
                        // its own after the pause.
                        audioService.setAutoResume(false);

                        // Pause
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    handled = true;
                    break;
                }

                case 17:
                {
                    // Stop context
                    if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(itemIndex))
                    {
                        // Cancel the next track
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Stop
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    handled = true;
                    break;
                }

                // Group 18 rewinds the current track to 0 and zeroes its cached size; for any
                // other row only the cached size is zeroed, and only with a bound cache service.
                case 18:
                {
                    // Reset
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(itemIndex))
                        {
                            // Cancel the next track
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            // Seek to start of track
                            audioService.seekTo(0);

                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setSize(this.playlist.getUri(itemIndex), 0);
                            }

                            changed = true;
                        }
                        else if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setSize(this.playlist.getUri(itemIndex), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            // Refresh the display
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case 19:
                {
                    // Delete context
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            // Group 19 deletes the track's cached copy, directly or through a
                            // DELETE intent.
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.deleteFromCache(audioItem.uri);
                            }
                            else
                            {
                                final Intent anotherIntent = new Intent("com.TorteTro.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                anotherIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                                startService(anotherIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                default:
                {
                    handled = super.onContextItemSelected(item);
                    break;
                }
			}
		}
		else
		{
            // An id of -1 carries no track, so the base class handles it.
            handled = super.onContextItemSelected(item);
		}
		return handled;
	}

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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.TorteTro.Audio461432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: the loaded list goes to the service
				// only when the service has no list or holds an earlier copy of this one.
				boolean shouldAutoPlayLoadedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Save the repeat and shuffle mode
				final Playlist.RepeatMode repeatMode = Audio461432.this.getEffectiveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio461432.this.getEffectiveShuffleMode();

				// The manager passes the playlist through its static current playlist rather than
				// in the broadcast.
				Playlist sharedPlaylist = Audio461432_PlaylistManager.getCurrentPlaylist();
				if (null != sharedPlaylist)
				{
					playlist = sharedPlaylist;
					// The file may hold other modes, so the effective ones read before the swap
					// are applied to the loaded list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync the playlist with the player state
					syncPlaylist(playlist);
					// syncPlaylist runs before refreshList so the list shows the service's current
					// track and state when drawn.
					refreshList();

					Audio461432.this.updateShuffleIcon(Audio461432.this.getEffectiveShuffleMode());
					Audio461432.this.updateRepeatIcon(Audio461432.this.getEffectiveRepeatMode());

					// The loaded list, now with the current modes and sync state, is written back
					// to the file.
					savePlaylist();

					if (shouldAutoPlayLoadedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Update the screen
					updateSeekBar();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
					}
				}
			}
			else if ("com.TorteTro.Audio461432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Start the playlist manager service to expand the playlist
				Audio461432.this.expandPlaylist();
			}
			else if ("com.TorteTro.Audio461432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, except the file is not saved here; the expand request
				// already asked the manager to save.
				boolean shouldAutoPlayLoadedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Save the repeat and shuffle mode
				final Playlist.RepeatMode repeatMode = Audio461432.this.getEffectiveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio461432.this.getEffectiveShuffleMode();

				Playlist sharedPlaylist = Audio461432_PlaylistManager.getCurrentPlaylist();
				if (null != sharedPlaylist)
				{
					playlist = sharedPlaylist;

					// Save the repeat and shuffle mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync the playlist with the player state
					syncPlaylist(playlist);
					refreshList();

					Audio461432.this.updateShuffleIcon(Audio461432.this.getEffectiveShuffleMode());
					Audio461432.this.updateRepeatIcon(Audio461432.this.getEffectiveRepeatMode());

					if (shouldAutoPlayLoadedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when no shared list came back, so a failed hand-over does
				// not leave it running.
				stopRefreshAnimation();
			}
			else if ("com.TorteTro.Audio461432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.TorteTro.Audio461432.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The status travels by enum name; only ERROR_EXPANDING has an effect,
					// stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							Audio461432.this.stopRefreshAnimation();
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts about another playlist are ignored, as are all broadcasts while no
			// service is bound, because isPlayingThisPlaylist is then false.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must be present, since valueOf throws NullPointerException for a
				// null name.
				final String playerStateName = intent.getStringExtra("com.TorteTro.extra.STATE");
				intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

				// Process the result
                final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);
				switch (playerState)
                {
					// Preparing shows the new title, shows the pause button, stops the blink and
					// resets the time to 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							Audio461432.this.setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						// Stop the blinking
						resetTitleBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					// Stopped resets progress and buttons and stops the blink; a shown title is
					// blanked, but the no_track text is left.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)Audio461432.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						// Stop the blinking
						resetTitleBlink();

						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					// Playing restarts the progress loop through updateSeekBar.
					case Playing:
					{
						updateSeekBar();
						updatePlayPauseButtons(true);

						// Stop the blinking
						resetTitleBlink();
						break;
					}

					// Paused shows the play button and starts blinking the current time.
					case Paused:
					{
						updatePlayPauseButtons(false);

						// Start the blinking
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
						break;
					}

					default:
					{
						break;
					}
				}

				// Update the list now playing icon
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The new position is written to both the bar and the time text.
					final int position = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				final String nowPlayingText = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					String newPlayingText = nowPlayingText;
					// While the service is stopped and a title is showing, new text blanks the
					// title instead of replacing it.
					if (audioService != null &&
				        audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						newPlayingText = "";
					}
					Audio461432.this.setTrackTitle(newPlayingText);
				}
				else
				{
					// Empty or missing text shows the no_track string.
					Audio461432.this.setTrackTitle(getString(R.string.no_track));
				}
			}
			else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.TorteTro.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a broadcast without one changes nothing.
				final String errorMessage = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					Audio461432.this.setTrackTitle(errorMessage);
				}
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is set before the base class builds the retained object and is cleared again in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved on every pause so it survives leaving the screen, not only a
		// refresh.
		this.saveListPosition();
		this.retainingInstance = false;
	}

	/*
	 * Hand the loaded playlist to the audio service, keeping the
	 * current track and player state of the service playlist.
	 */
	private void syncPlaylist(final Playlist dstPlaylist)
	{
		// Nothing happens without a service or a target list.
		if (audioService != null && dstPlaylist != null)
		{
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				// Playlist state is logged before comparing.
				Playlist.logState();
				// When the service list already equals the one in the playlist field, the current
				// index is left alone and only the player state is copied.
				if (!serviceList.isEqualTo(playlist))
				{
					// A different playlist in the service is left untouched, and the method
					// returns without handing over the new list.
					if (!serviceList.isSamePlaylist(dstPlaylist))
					{
						return;
					}
					// The service list's index is kept when it still points at the service's
					// current item; otherwise the current item is searched in the new list, first
					// as an item and then by URI. For example, a track at index 4 in the old list
					// that now sits at index 1 is found at 1.
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = dstPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = dstPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves its current index
					// unchanged.
					if (dstPlaylist.isValidIndex(trackIndex))
					{
						dstPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The play state is copied so the new list shows playing or paused rows correctly.
				dstPlaylist.playerState = audioService.getState();
			}
			// The service gets the new list even when it had none before.
			audioService.setPlaylist(dstPlaylist);
			audioService.startPosition = 0;
		}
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int secondsColor)
	{
        // A primary color of -1 means the swatch has none, so the controls row keeps its
        // background; applyThemeColors still runs with the secondary color, treating -1 there as
        // the theme color.
        if (primaryColor != -1)
        {
            this.toolbarColor = primaryColor;
			final LinearLayout controlsRow = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsRow != null)
			{
				controlsRow.setBackgroundColor(this.toolbarColor);
			}
        }
		this.applyThemeColors(secondsColor);
	}

    @Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether the "material" parent can be reached from this activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Check which request we are responding to
		if (requestCode == 50)
        {
			if (this.canWriteSettings())
			{
				// Did we have a pending request
				if (pendingPermissionRequest != -1 &&
					pendingPermissionArg != -1)
				{
					// With the right now granted, the stored request continues into the storage
					// permission step.
					this.requestSaveWithPermission(pendingPermissionRequest, pendingPermissionArg);
				}
			}
			else
            {
				// Still not allowed, so the pending request is dropped.
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
        {
			case 1:
			{
				// An empty grantResults array means the request was interrupted, which counts as
				// not granted.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The track index comes from the stored pending argument, since the system
					// result carries only the request code.
					this.setRingtoneFromTrack(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setRingtoneFromTrack(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setRingtoneFromTrack(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
        }

		// Cleared after every result, granted or not, so a stale request cannot run later.
		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}

	// Blinks the current time while paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the current-time view between visible and invisible; resetTitleBlink
			// stops the timer and leaves it visible.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible? View.VISIBLE: View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		// The pause button shows only when the service is playing this playlist; playback of
		// another list leaves the play button visible.
		boolean playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
        {
			playButton = (ImageButton)Audio461432.this.findViewById(R.id.play);
		}
		if (playButton != null)
        {
			// Update the playing status
			if (playing)
            {
				// Exactly one of play and pause is visible at a time.
				playButton.setVisibility(View.GONE);
			}
			else
            {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
        {
			pauseButton = (ImageButton)Audio461432.this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
        {
			// Update the pause button
			if (playing)
            {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
            {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    private void resetTitleBlink()
	{
		// The timer is stopped only when the time view exists, since the stop and the visibility
		// reset go together.
		if (titleBlinker != null &&
			currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    private void playTrack(final int requestedTrackIndex)
	{
	    if (this.playlist != null)
        {
		    // The index is set first so the service receives the list already pointing at the
		    // requested track.
		    this.playlist.setCurrentIndex(requestedTrackIndex);
        }
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		// The item is read through the adapter; without an adapter item or a service nothing is
		// played.
		final AudioItem audioItem = playlistAdapter != null? playlistAdapter.getItem(requestedTrackIndex): null;
		if (audioItem != null &&
			audioService != null)
		{
			// Start position 0 and auto-resume off make the service start the track from its
			// beginning.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			final Intent bindIntent = new Intent(audioService.getPlayAction(), null, Audio461432.this, audioService.getClass());
			bindIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", requestedTrackIndex);
			startService(bindIntent);

			// The title view is dropped so the next setTrackTitle looks it up again.
			titleView = null;

			// When not yet bound, the same play intent is used to bind; once bound, only the seek
			// bar is refreshed.
			if (!this.serviceBound)
			{
				this.bindRequested = true;
				this.bindService(bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
            {
				this.updateSeekBar();
			}
		}
	}

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
	{
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			int effectiveColor;
            // OFF shows the plain repeat icon in the secondary color, ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both in the primary color.
            switch (repeatMode)
            {
                // Highlight things to repeat
                case OFF:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    effectiveColor = this.secondaryColor;
                    break;
                }
                case ONE_TRACK:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    effectiveColor = this.primaryColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    effectiveColor = this.primaryColor;
                    break;
                }
                // Any other mode is drawn like OFF and returns before the shared tint below.
                default:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
			repeatView.setColorFilter(effectiveColor, PorterDuff.Mode.SRC_IN);
		}
	}

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
	{
        ImageButton shuffleView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			int effectiveColor;
            switch (shuffleMode)
            {
                // Highlight things to shuffle
                case SEQUENTIAL:
                {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					effectiveColor = this.secondaryColor;
                    break;
                }
                // SHUFFLE only changes the tint and keeps the current drawable.
                case SHUFFLE:
                {
					effectiveColor = this.primaryColor;
                    break;
                }
                default:
                {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleView.setColorFilter(effectiveColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			// The single Toast is reused, so quick toggles replace its text instead of queueing
			// several toasts.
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

	private void updateSeekBar()
	{
		// The bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar)Audio461432.this.findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is enabled only when the service plays this playlist; otherwise every
			// control is reset in the else branch.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				// With a track loaded, maximum, position, times and title all come from the
				// service; without one the bar just shows 0.
				if (audioService.hasTrack())
                {
					// Update the maximum value and current position
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown or it is the
					// no_track text, so a custom title such as an error message is kept.
					if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					String formattedProgress;
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						formattedProgress = TimeFormatter.format(progress);
					}
					else
                    {
						seekBar.setProgress(0);
						formattedProgress = "0:00";
					}
					setCurrentTimeText(formattedProgress);
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00.
					String formattedDuration = duration != -1? TimeFormatter.format(duration): "0:00";
					setTotalTimeText(formattedDuration);
					// While playing, the progress runnable keeps the bar moving once a second.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
                {
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each call; only user drags seek, and only
				// while this playlist is playing, though the time text always follows the drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				// The buttons follow the service's playing flag, narrowed by
				// updatePlayPauseButtons to this playlist.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
            {
				// Without a service on this playlist the bar is disabled and the time, title and
				// blink are reset.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				this.setTrackTitle(getString(R.string.no_track));

				resetTitleBlink();

				// Redraw the list so that the now playing icons update
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The list is redrawn so rows lose any now-playing icon.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
