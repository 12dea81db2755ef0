/*
 * Shows a playlist of audio tracks in a RecyclerView and drives the bound AudioService by starting
 * it with action intents. The playlist is built from resource arrays or, when expandable, loaded,
 * expanded and saved by Audio589014_PlaylistManager, whose results arrive as local broadcasts to
 * PlaylistManagerReceiver, while AudioServiceReceiver mirrors player state into the seek bar, time
 * labels, title and list. Shuffle and repeat modes are stored in shared preferences and copied
 * into both the local playlist and the service's playlist. onStart binds the service and registers
 * the receivers, and onStop undoes both. Context-menu actions set sounds through permission flows,
 * share, show track info and manage the download cache.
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
import android.support.v4.view.MenuItemCompat;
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
 * This activity uses the audio player to play one or more audio streams in the background.
 */
public class Audio589014 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	// Activity state
	private static boolean firstLaunch = true;
	/**
	 * Both share paths use the app name this id resolves to as the fallback text when no track
	 * description is available.
	 */
	int appNameId = -1;

	// Activity configuration
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private boolean retainingConfig;
	private int toolbarColor;
	private int displayRotation = -1;
	/**
	 * Set in onCreate, before onStart can run, because onStart and onStop register and unregister
	 * all three receivers through it.
	 */
	private LocalBroadcastManager broadcastManager;

	// Audio
	private String statusText;
	/**
	 * The activity's own playlist. It is replaced by the playlist the manager loads or expands,
	 * and by the service's instance when onServiceConnected finds it is the same playlist, so both
	 * sides then work on one object.
	 */
	private Playlist playlist;
	/**
	 * Null until onServiceConnected takes it from the binder, and null again after onDestroy, so
	 * nearly every use is guarded by a null check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * serviceStarting stops a second bindService call while a bind is still pending. onStart and
	 * playTrackAt set it before binding, and onStop clears both flags after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceStarting;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 for none. Whichever
	 * of refreshPlaylistView and onServiceConnected first sees both a playlist and a service
	 * consumes it and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is played once both the playlist and the service are available. onCreate
	 * starts it false, and both consumers clear it after use.
	 */
	private boolean refreshPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true for
	 * expandable playlists and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Set by startRefreshAnimation when the refresh item does not exist yet, so
	 * onCreateOptionsMenu can start the animation once the menu is built.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheApi activeTask;
    /**
     * Set by cacheConnection. When it is null, the cache actions fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop so a background pass cannot outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
	/**
	 * The running track-info lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared when a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * The track whose info is being fetched. The context menu sets it before showDialog(3),
	 * onPrepareDialog reads it, and it is saved as a parcelable so the lookup restarts after
	 * recreation.
	 */
	AudioItem pendingItem;

	// Dialog: when showing track info, this is the view that contains the UI
	private View trackInfoView;
	// Scroll position of the track info dialog, kept across configuration changes
	int trackInfoScrollY;

	// Restored from saved state; stream info is only requested for a different stream URL
	volatile String lastBadHtml;

    /**
     * Constructed with the activity, on the main thread, so the track-info results posted to it
     * run where dialogs may be touched.
     */
    private final Handler handler = new Handler();

	/**
	 * True while the track-info dialog (id 2) is up. Its OK button and cancel listener clear it,
	 * and onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts shown in the track-info dialog. They are filled by fillStreamInfo or by the lookup
	 * listener, and saved in instance state so a recreated dialog shows the same content.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	// UI
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item. startRefreshAnimation and
	 * stopRefreshAnimation check it before expanding or collapsing.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * These views are looked up lazily on first use. onStop nulls titleView and seekBar so they
	 * are found again after the activity returns.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * The blinker flips this on each tick, so the current-time label alternates between visible
	 * and invisible while playback is paused.
	 */
	private boolean toggleTitleVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Permissions
	private static final int EXTERNAL_STORAGE_PERMISSION_ALARM_REQUEST = 3;
	private static final int EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_REQUEST = 2;
	private static final int EXTERNAL_STORAGE_PERMISSION_RINGTONE_REQUEST = 1;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int SYSTEM_SETTING_PERMISSION_REQUEST = 50;
	/**
	 * Holds a pending sound request across the asynchronous permission round trip. permissionType
	 * holds the track position, not a type. -1 means nothing is pending, and each completion path
	 * resets both fields.
	 */
	private int permissionRequest = -1;
	private int permissionType = -1;

	// Menu: ringtone item
	private boolean ringtoneEnabled = true;

	// Menu: notification sound
	private boolean notificationEnabled = true;

	// Menu: alarm sound
	private boolean alarmEnabled = true;

	// Menu: share
	private boolean shareEnabled = true;
	/**
	 * The flags above gate the matching context-menu entries. This one decides whether the toolbar
	 * share item is kept or removed in onCreateOptionsMenu.
	 */
	private boolean shareOptionEnabled = true;

	/**
	 * Builds the "listening to" share text from a track's metadata. For example, title "Song",
	 * album "A", no artist and year "1999" gives "Song (A, 1999)". A remote item also gets its uri
	 * appended after a space.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";

		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				trackDescription = name;

				// The parenthesised part is added only when at least one of album, artist or year
				// is present. They appear in that order, separated by ", ".
				if (hasAlbum || hasArtist || hasYear) {
					trackDescription += " (";

					if (hasAlbum) {
						trackDescription += album;
						if (hasArtist) {
							trackDescription += ", " + artist;
						}
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else {
						if (hasArtist) {
							trackDescription += artist;
							if (hasYear) {
								trackDescription += ", " + year;
							}
						} else {
							if (hasYear) {
								trackDescription += year;
							}
						}
					}

					trackDescription += ")";
				}

				// Remote tracks carry their uri in the text so the receiver of the share gets the
				// stream location as well.
				if (item.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}

		// The result is always passed through the listening_to format string, even when
		// trackDescription is "".
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Stores type and position first because, when permission is missing, the answer arrives later
	 * in onRequestPermissionsResult and is read from these fields. When storage permission is
	 * already granted, it maps the type straight to its RingtoneManager constant and sets the
	 * sound.
	 */
	private void setSoundWithPermission(int type, int position) {
		permissionRequest = type;
		permissionType = position;

		int permissionStorageCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStorageCheck != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the explanation dialog runs first. Only its
			// positive button requests the permission, with permissionRequest as the code.
			// Negative, other buttons and cancelling drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio589014.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequest = -1;
								permissionType = -1;
								break;
							default:
								permissionRequest = -1;
								permissionType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequest = -1;
						permissionType = -1;
					}
				});
			} else {
				// Without a rationale the request goes out directly, and the type doubles as the
				// request code.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case EXTERNAL_STORAGE_PERMISSION_RINGTONE_REQUEST:
					setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_REQUEST:
					setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case EXTERNAL_STORAGE_PERMISSION_ALARM_REQUEST:
					setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// The direct path finishes synchronously, so the pending request is cleared here.
			permissionRequest = -1;
			permissionType = -1;
		}
	}

	// Activity overrides
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio589014_activity_title);

		// Passing NO_ID as the inflated id keeps the id from the inflated layout instead of giving
		// the view the stub's id. The stub is hidden if inflation yields no view.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

        // The activity is the click listener for every control; onClick dispatches on the view id.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

		// setHasFixedSize tells RecyclerView that adapter changes do not change its size, so
		// updates skip a full relayout.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// -1 marks that no app name id has been resolved yet.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// A restored open dialog or a pending lookup makes the playlist load below use a maximum
		// age of 0 instead of one day.
		boolean startPlaylistLoad = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState, including the exact
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			startPlaylistLoad = showingTrackInfo || pendingItem != null;

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra yields -1, which means no automatic play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// If the manager is already loading or expanding, no second request is started. A fresh
		// launch still works out expandability, and a running expansion gets the refresh
		// animation.
		if (Audio589014_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio589014_track_types, R.array.Audio589014_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio589014_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			// Expandable playlists are loaded asynchronously, and the result arrives as a
			// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio589014_track_types, R.array.Audio589014_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				long maxAgeMillis = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || startPlaylistLoad) {
					maxAgeMillis = 0;
				}
				startPlaylistLoad(maxAgeMillis);
			} else {
				// A playlist that cannot be expanded is built synchronously from the resource
				// arrays and shown at once. The id string matches the one in expandPlaylist and
				// the asset-folder fallback in onPrepareDialog.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio589014/playlist_41";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio589014_track_files, R.array.Audio589014_track_titles,
						R.array.Audio589014_track_descriptions, R.array.Audio589014_track_types);
				trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleModeOrDefault();
				trackBuilder.repeatMode = getRepeatModeOrDefault();
				trackBuilder.ownerClassName = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		}
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded once, when the activity is created.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

        // Apply colors and styles
        applyThemeColors(-1);
	}


    /**
     * Initial values, replaced by applyThemeColors before any view is tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Tints the player controls. primaryColor colours the play, pause, previous and next icons and
     * the title and time texts, and secondaryColor colours the shuffle and repeat indicators.
     * onCreate calls it with -1, and onToolbarSwatchReady passes the swatch text colour.
     */
    private void applyThemeColors(int primaryColor) {
        // -1 means: take the color from the toolbar theme
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // Without a resolvable toolbar theme, the secondary colour equals the primary one. With
        // one, it is derived from the primary colour in the themed context.
        secondaryColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in the secondary colour; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the primary colour when a mode is active.
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }
    }

	/**
	 * Reflects the mode only through the tint: SHUFFLE uses primaryColor, while SEQUENTIAL and any
	 * other mode reset the icon and use secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int colorFilter;
			switch (shuffleMode) {
				case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = secondaryColor;
					break;
				// This branch keeps the current drawable and changes only the tint.
				case SHUFFLE:
					colorFilter = primaryColor;
					break;
				default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
			}
			imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Applies the mode to the local playlist and to the service's playlist, then persists it and
	 * updates the indicator. The local list is reshuffled whenever SHUFFLE is chosen.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Update local playlist, which is likely to become the one used by the player
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Also update the player's playlist
		Playlist commonPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (commonPlaylist != null) {
			commonPlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when hasSameOrder reports it differs from the
			// local order, so the two keep the same sequence where possible.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !commonPlaylist.hasSameOrder(playlist))) {
				commonPlaylist.shuffle();
			}
		}

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so getShuffleModeOrDefault sees the new mode straight away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
		// The menu path passes null, so only the on-screen indicator shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
	 * primaryColor, and ALL_TRACKS the plain repeat icon in primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int colorFilter;
			switch (repeatMode) {
				case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = secondaryColor;
					break;
				case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = primaryColor;
					break;
				case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorFilter = primaryColor;
					break;
				default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
			}
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The service takes the mode through its setter and the local playlist through its field. The
	 * mode is then stored under REPEAT_MODE_KEY, so it outlives both.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
	}
	/**
	 * Driven by the saved preferences, so the indicators match whatever playlist is attached
	 * afterwards.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleModeOrDefault());
		updateRepeatIndicator(getRepeatModeOrDefault());
	}
	/**
	 * The same click listener serves both buttons and tells them apart by its which argument. Back
	 * or outside taps reach the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onButtonClicked, DialogInterface.OnCancelListener onCanceled) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClicked)
				.setNegativeButton(android.R.string.cancel, onButtonClicked)
				.setOnCancelListener(onCanceled)
				.create();
		dialog.show();
	}
	/**
	 * The pause button shows only when the service is playing this activity's playlist; in every
	 * other case the play button shows. Exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && isPlayingCurrentPlaylist()) {
			playing = true;
		} else {
			playing = false;
		}
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * True only when the cache service is bound, the name is non-empty, and the file it maps to
	 * exists on disk.
	 */
	private boolean isCachedFileValid(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
    /**
     * True for any non-null value that differs from lastBadHtml; when lastBadHtml is null, any
     * non-null value counts.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
	/**
	 * On Android M and later, writing system settings is granted on a settings screen, not through
	 * a runtime dialog. The positive button opens that screen for this package, and
	 * onActivityResult with code 50 resumes the flow with the stored type and position.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
        permissionRequest = type;
        permissionType = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.TorteTro"));
                        startActivityForResult(intent, SYSTEM_SETTING_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequest = -1;
                        permissionType = -1;
                        break;
                    default:
                        permissionRequest = -1;
                        permissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionType = -1;
            }
        });
	}
	/**
	 * Hands a newly loaded playlist to the service while keeping the track the player is on.
	 * Callers assign playlist to newPlaylist before calling, so the equality check compares the
	 * service's list with the new one.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service busy with a different playlist is left untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the track the player is on selected in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item at it is the item actually
					// playing. Otherwise the new list is searched by item, then by uri. For
					// example, if the playing uri sits at index 5 in the new list, the index
					// becomes 5.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new playlist's own
					// current index in place.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copying the player state lets the new list show the same play or pause status.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	/**
	 * Reuses a single Toast, so repeated messages update the toast already showing instead of
	 * queuing new ones.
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
    private Toast toast = null;
	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the position is
	 * valid, and the track is not a live stream. Any failure gives a long toast. The actual work
	 * goes to SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtoneFor(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem streamItem = null;
				if (playlist.isValidIndex(position)) {
					streamItem = playlist.getItem(position);
				}
				if (streamItem != null) {
					// A live stream can't be used as a sound
					if (streamItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						boolean isCellular = isCellularPhone();
						// Ringtones need a phone-capable device; notification and alarm sounds are
						// allowed on any device.
						if (isCellular || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", streamItem);
							intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	/**
	 * BlinkTimer drives the blinking; the Runnable given to it below toggles the time label.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
    /**
     * Stopping forces the label visible so it cannot stay hidden in the middle of a blink. It does
     * nothing until currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Gives the localized name used in error toasts.
	 */
	private String getRingtoneTypeName(int type) {
		String typeString;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				typeString = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeString = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeString = getString(R.string.ringtone);
				break;
			default:
				// Callers pass only the three RingtoneManager types handled above.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeString;
	}
	/**
	 * statusText is kept even when the view is missing, so saved state and refreshPlaybackState
	 * see the latest title.
	 */
	private void setTrackTitle(String newTitle) {
        statusText = newTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(newTitle);
		}
	}
	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
	 * The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the
	 * refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.TorteTro.Audio589014.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio589014_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio589014/playlist_41";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleModeOrDefault();
		builder.repeatMode = getRepeatModeOrDefault();
		builder.ownerClassName = this.getClass().getName();
		// The playlist handed over carries the id, modes and owner, but no tracks are added to
		// this builder.
		Audio589014_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589014_track_files);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589014_track_titles);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589014_track_descriptions);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589014_track_types);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio589014_playlist.json");
		intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	/**
	 * The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
	 * receiver call expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.TorteTro.Audio589014.PlaylistManager.action.LOAD", null, this,
				Audio589014_PlaylistManager.class);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio589014_playlist.json");
		intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * The intent carries only the file name; the playlist itself goes through the manager's static
	 * setCurrentPlaylist.
	 */
	private void savePlaylist() {
		Intent intent;
		intent = new Intent("com.TorteTro.Audio589014.PlaylistManager.action.SAVE", null, this, Audio589014_PlaylistManager.class);
		String filename = "Audio589014_playlist.json";
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", filename);
		Audio589014_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Creates the adapter on the first call and later swaps its playlist, then restores the scroll
	 * position. After that it may start playback, but only once both a playlist and a bound
	 * service exist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter trackAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589014);
            recyclerView.setAdapter(trackAdapter);
        } else {
            PlaylistAdapter trackAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(playlist);
            }
        }
		restoreListPosition();

		// If the service is playing, or is paused on this same playlist, nothing is interrupted.
		// Playback starts only when the service is stopped, or paused on another playlist.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With neither an auto-play index nor a pending refresh there is nothing to start,
				// and refreshPending stays as it is.
				if (!refreshPending) {
					return;
				}
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrackAt(0);
				}
			}
			refreshPending = false;
		}
	}
	/**
	 * Marks the index in the local playlist, then hands the playlist to the service with the start
	 * position reset and auto-resume off, and starts the play action with the index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

        // The item is read through the adapter. If the adapter has no item at this index, the
        // index is set locally but nothing plays.
        PlaylistAdapter trackAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = trackAdapter != null ? trackAdapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio589014.this, audioService.getClass());
			intent.putExtra("com.TorteTro.extra.TRACK_INDEX", index);

            startService(intent);

            titleView = null; // Title in player view will be set in broadcast message
			// When not bound yet, the play intent also serves to bind. Once the binding connects,
			// onServiceConnected refreshes the UI.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackState();
			}
		}
	}
	/**
	 * Holds the shuffle and repeat modes. The list position uses getPreferences, a separate
	 * per-activity file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.TorteTro.AudioActivity", Context.MODE_PRIVATE);
	}
	private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * loadSavedShuffleMode yields null only when getPrefs returns null; otherwise it gives the
	 * stored mode or SEQUENTIAL. The playlist, service and SEQUENTIAL fallbacks apply only in the
	 * null case.
	 */
	private Playlist.ShuffleMode getShuffleModeOrDefault() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * Same fallback order as getShuffleModeOrDefault, ending at OFF.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * OFF is returned when nothing has been stored yet.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
	}
	private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
	}
	/**
	 * Scrolls back to the index that saveListPosition stored, or to the top (0) if none was
	 * stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
	}
	/**
	 * Saves the first fully visible row, along with the player state and the current track, with a
	 * synchronous commit. It is called from onPause and before a refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * True only when the service is bound, a local playlist exists, and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    /**
     * The menu item id carries the track position, because menu.add is given the position as its
     * id; the group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextId = item.getItemId();
        // An id of -1 is not a track position, so it goes to the superclass.
        if (contextId == -1) {
            return super.onContextItemSelected(item);
        }
        int contextPosition = contextId;
        // Group ids are the ones used when building the track context menu and by the playlist adapter
        switch (item.getGroupId()) {
            // Plays the chosen track and logs a play event.
            case 14:
            case 15:
                playTrackAt(contextPosition);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio589014");
                break;
            // Writing system settings is checked first and the storage permission after, in
            // setSoundWithPermission. If settings access is missing, onActivityResult resumes the
            // request when the user returns.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(EXTERNAL_STORAGE_PERMISSION_RINGTONE_REQUEST, contextPosition);
                    } else {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_RINGTONE_REQUEST, contextPosition);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_REQUEST, contextPosition);
                    } else {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_REQUEST, contextPosition);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(EXTERNAL_STORAGE_PERMISSION_ALARM_REQUEST, contextPosition);
                    } else {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_ALARM_REQUEST, contextPosition);
                    }
                }
                break;
            // The text is built the same way as for the toolbar share. Without a playlist or item,
            // an error toast replaces the share sheet.
            case 4:
                if (shareEnabled) {
                    AudioItem audioItem = null;
                    Intent intent = null;
                    int toastMessageId = -1;
                    if (playlist != null) {
                        audioItem = playlist.getItem(contextPosition);
                        if (audioItem != null) {
                            String listeningTo = describeTrack(audioItem);
                            // A zero-length description falls back to the app name.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            toastMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        toastMessageId = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, toastMessageId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // showDialog(3) brings up the progress dialog, and onPrepareDialog starts the lookup
            // for pendingItem, so the field must be set first.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Queues the download without playing. Live streams and items that cannot be
            // downloaded are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            // When the cache service is not bound, the request goes to it as a
                            // started-service intent with AUTOPLAY false.
                            Intent cacheIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            String url = audioItem.uri;
                            cacheIntent.putExtra("com.TorteTro.extra.FROM_URI", url);
                            cacheIntent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Downloads the track and plays it when the download finishes. The play intent, which
            // carries the playlist id, manager prefix, title and a PendingIntent that reloads the
            // playlist file, is wrapped in a PendingIntent for the cache service to fire.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntents that match on component and action are reused regardless
                        // of extras, so a fresh request code from IdGenerator keeps each one
                        // distinct.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.TorteTro.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", contextPosition);
                        playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX", Audio589014_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.TorteTro.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio589014_PlaylistManager.createLoadIntent(this, "Audio589014_playlist.json");
                        playIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // If no PendingIntent is returned, an error toast is shown and nothing is
                        // downloaded.
                        PendingIntent notificationResumeAction = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (notificationResumeAction != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, notificationResumeAction);
                            } else {
                                Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", notificationResumeAction);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio589014");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Removes the track's cached copy, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.TorteTro.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            String url = audioItem.uri;
                            cacheIntent.putExtra("com.TorteTro.extra.FROM_URI", url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // For the track the player is on, playback seeks to 0 before the cached size is reset
            // to 0. For other tracks, the size is reset only when the cache service is bound. The
            // list is redrawn either way.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean streamIsRemoved = false;
                    // Both checks are needed: the service must hold this playlist, and the
                    // position must be its current track.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(contextPosition), 0);
                        }
                        streamIsRemoved = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getUri(contextPosition), 0);
                        streamIsRemoved = true;
                    }
                    if (streamIsRemoved) {
                        RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Pauses only if the chosen row is the current track of the playlist the service
            // holds.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio589014.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stops only if the chosen row is the current track of the playlist the service holds.
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, Audio589014.this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * A device without a TelephonyManager is treated as a phone; otherwise any phone type other
     * than NONE counts.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Fills the dialog texts for a stream. Artist, album and year are set to "" so onPrepareDialog
     * hides those sections, and the description comes from the item.
     */
    private void fillStreamInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        String shoutcast;
        // TrackInfo2.empty() is compared by identity, so only that exact instance counts as no
        // information.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is added below the item title after two line separators, for
            // example "Station", blank line, "Song".
            infoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + separator + separator + trackInfo.getSongTitle() : audioItem.title;
            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    separator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                    separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                    separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                    separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            infoTitle = audioItem.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        // The statistics block lists online or offline status, current and unique listeners, peak,
        // maximum and bitrate, one per line.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = audioItem.description;
    }
    /**
     * Clears infoTask and pendingItem straight away so a save during the wait does not restart the
     * lookup. The dialog work is posted to the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Inside the post, the progress dialog is removed before the info dialog is shown,
            // with its scroll reset to the top.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

	/**
	 * Dialog 2 is the track-info dialog and dialog 3 is the progress dialog shown while a lookup
	 * runs. Both buttons and cancelling of dialog 2 clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder trackInfoDialog = new AlertDialog.Builder(this)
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
				dialog = trackInfoDialog.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and forgets its item.
				// This happens only if a task is still registered.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * onPrepareDialog runs on every showDialog call, so this refills dialog 2 each time and starts
	 * a new lookup each time dialog 3 is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Each section (artist, album, year, statistics, description) shows its heading,
				// divider and text only when its value is non-empty, and hides all three
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(infoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(infoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(infoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(infoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(infoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Restore the scroll position once the layout is done
								scrollView.post(new Runnable() {
													@Override
													public void run() {
														scrollView.scrollTo(0, trackInfoScrollY);
													}
												}
								);
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// A live stream is fetched with TrackLoader when its uri differs from lastBadHtml, and
			// otherwise gets empty info at once. An asset is read from its file descriptor, and
			// any other uri goes to StreamInfoTask. Each result lands in dialog 2.
			case 3: {
				final AudioItem trackItem = pendingItem;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						// A uri equal to lastBadHtml skips the network fetch and shows only the
						// item's own title and description.
						if (hasNewBadHtml(trackItem.uri)) {
							pendingItem = trackItem;
							TrackLoader streamInfoTask = new TrackLoader(new TrackLoader.Listener() {
								@Override
								public void onTrackInfo(TrackInfo2 trackInfo) {
									showTrackInfo(trackItem, trackInfo);
								}
							});
							infoTask = streamInfoTask;
							streamInfoTask.execute(new String[] {trackItem.uri});
						} else {
							showTrackInfo(trackItem, TrackInfo2.empty());
						}
						break;
					}
					pendingItem = trackItem;
					// Shared by the asset and metadata lookups. A non-empty song title from the
					// file wins over the item title, and artist, album and year come from the
					// lookup.
					TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 info) {
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
							infoTitle = info.getSongTitle().length() > 0 ? info.getSongTitle() : trackItem.title;
							infoArtist = info.artist;
							infoAlbum = info.album;
							infoYear = info.year;
							infoShoutcast = "";
							infoDescription = trackItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (trackItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
						infoTask = assetInfoTask;
						try {
							String streamUri = trackItem.uri;
							String folderName = (playlist != null) ? playlist.folder : "Audio589014/playlist_41";
							// The asset path is the folder joined to the uri, for example "music"
							// and "a.mp3" give "music/a.mp3"; an empty folder leaves just "a.mp3".
							String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + streamUri : streamUri;
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										fillStreamInfo(trackItem, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
						break;
					}
					StreamInfoTask metadataInfoTask = new StreamInfoTask(infoListener);
					infoTask = metadataInfoTask;
					metadataInfoTask.execute(new String[] {trackItem.uri});
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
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
	 * Checks the radio entries that match the saved modes, so the submenus show the current state
	 * each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem subItem = shuffleModeSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int resId = R.id.repeat_mode_off;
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
                }
                MenuItem subItem = repeatModeSubMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * permissionType holds the track position saved by setSoundWithPermission, and the request
	 * code selects the sound type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case EXTERNAL_STORAGE_PERMISSION_RINGTONE_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(permissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(permissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case EXTERNAL_STORAGE_PERMISSION_ALARM_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(permissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reset for every code, granted or not, so a denied request leaves nothing pending.
		permissionRequest = -1;
		permissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When coming back to an expandable playlist, a status of EXPANDED triggers a fresh
		// expansion and SAVED triggers a load with a one-day maximum age. Other statuses start
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio589014_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMillis = 1000 * 60 * 60 * 24;
           		startPlaylistLoad(maxAgeMillis);
			}
		}
	}
    /**
     * Binds the service unless a binding exists or is in progress, registers the receivers, then
     * refreshes the controls. Until the binding connects, that refresh shows the stopped state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

	    if (!serviceBound && !serviceStarting) {
	    	serviceStarting = true;
		    Intent playIntent = new Intent("com.TorteTro.audio.action.START", null, Audio589014.this, AudioService.class);
		    playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
		    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
	    }

	    // Receivers for broadcast messages
	    if (audioServiceReceiver == null) {
		    // Each receiver is registered only when its field is null. onStop unregisters it and
		    // nulls the field, so each start registers it once.
		    IntentFilter broadcastFilter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
		    broadcastFilter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    broadcastFilter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
		    broadcastFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
		    broadcastFilter.addAction("com.TorteTro.broadcast.ERROR");
		    broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
			    broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
		    }
	    }

	    if (ringtoneReceiver == null) {
		    IntentFilter ringtoneFilter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
		    ringtoneFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");
		    ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null) {
			    broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		    }
	    }

	    if (playlistManagerReceiver == null) {
		    IntentFilter playlistManagerFilter = new IntentFilter("com.TorteTro.Audio589014.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    playlistManagerFilter.addAction("com.TorteTro.Audio589014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    playlistManagerFilter.addAction("com.TorteTro.Audio589014.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    playlistManagerFilter.addAction("com.TorteTro.Audio589014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    playlistManagerFilter.addAction("com.TorteTro.Audio589014.PlaylistManager.broadcast.ERROR");
		    playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null) {
			    broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		    }
	    }

        // Runs before any binding connects, so the controls start disabled and show the no_track
        // title.
        refreshPlaybackState();
    }

	/**
	 * Writes every field that onCreate reads back, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise
		// nothing is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * retainingConfig marks the span between a retained configuration change and the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
    /**
     * Saving the list position here covers every way the activity can be left.
     */
    @Override
    public void onPause() {
		super.onPause();

		saveListPosition();
		retainingConfig = false;
    }
    /**
     * Unbinds the service and unregisters the receivers, resetting their fields so onStart sets
     * them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

	    // A save is skipped while the manager is already saving or expanding, so two writes of the
	    // playlist file are not started together.
	    if (playlistExpandable && !Audio589014_PlaylistManager.isSavingOrExpanding(this)) {
    	    savePlaylist();
    	}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
        	unbindService(audioConnection);
        	serviceBound = false;
        	serviceStarting = false;
	    }

        // Nulling each receiver lets onStart create and register a new one.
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

        // force these to be looked up again when returning
        titleView = null;
        seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels any running lookup and drops the service reference before the superclass tears down,
	 * so later callbacks skip the service calls.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Shows share as an action icon when enabled, and keeps the refresh item only for expandable
	 * playlists. refreshMenuItem is captured so a deferred refresh animation can start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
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
		// Playlist expansions started before the menu existed left startProgressWhenReady set; the
		// animation starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * optionHandled decides whether super.onOptionsItemSelected still sees the item.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean optionHandled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
		        saveListPosition();
		        expandPlaylist();
		        getEventName();
		        getActivityTitleForAnalytics();
		        Analytics.logEvent("Audio", "Refresh", "Audio589014");
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
		    // Shuffle entries set optionHandled to false, so the superclass also receives them
		    // after the mode change.
		    case R.id.shuffle_mode_on: {
			    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			    optionHandled = false;
			    break;
		    }
		    case R.id.shuffle_mode_off: {
			    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			    optionHandled = false;
			    break;
		    }
		    // The repeat entries change the mode only when a playlist exists; otherwise the item
		    // goes to the superclass.
		    case R.id.repeat_mode_off:
			    if (playlist != null) {
				    setRepeatMode(Playlist.RepeatMode.OFF, null);
			    } else {
				    optionHandled = false;
			    }
			    break;
		    case R.id.repeat_mode_single:
			    if (playlist != null) {
				    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			    } else {
				    optionHandled = false;
			    }
			    break;
		    case R.id.repeat_mode_all:
			    if (playlist != null) {
				    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			    } else {
				    optionHandled = false;
			    }
			    break;
		    case R.id.stop:
			    if (audioService != null) {
				    Intent intent = new Intent(audioService.getStopAction(), null, Audio589014.this, audioService.getClass());
				    startService(intent);
			    }
			    break;
			// Prefers the service's now-playing text, unless it is the no_track placeholder, plus
			// the uri for remote items. Without a track in the service it describes the local
			// current item, and with nothing at all it falls back to the app name.
			case R.id.share:
				String listeningTo = "";
				if (audioService != null && audioService.hasTrack()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 &&
							!currentTitle.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, currentTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningTo = describeTrack(playlist.getCurrentItem());
				}
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				break;
            default:
	            optionHandled = false;
                break;
        }
	    return optionHandled || super.onOptionsItemSelected(item);
    }

	/**
	 * Play, pause and stop go to the service as action intents. Previous and next go to the
	 * service only when it plays this playlist, and otherwise move the local selection.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			// Play hands the local playlist to the service and plays its current index, or 0 when
			// there is no playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, Audio589014.this, audioService.getClass());
                    intent.putExtra("com.TorteTro.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio589014");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio589014.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio589014.this, audioService.getClass());
					startService(intent);
				}
				break;
			// When the service plays something else, previous only moves the highlighted row in
			// the local playlist; nothing is played.
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio589014.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
					if (trackAdapter != null) {
						trackAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio589014.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio589014.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
					if (trackAdapter != null) {
						trackAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio589014.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// A tap toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
			// mode.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio589014_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged; the text colour is applied in
	 * every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * When the user returns from the write-settings screen with the permission granted, the stored
	 * request resumes through setSoundWithPermission, which then checks storage permission.
	 * Without the grant, the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SYSTEM_SETTING_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
			    if (permissionRequest != -1 && permissionType != -1) {
				    setSoundWithPermission(permissionRequest, permissionType);
			    }
		    } else {
				permissionRequest = -1;
				permissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M there is no runtime check, so this returns true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean deferAction;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			deferAction = false;
		} else {
			// The menu is not created yet; start when it is
			deferAction = true;
		}
		startProgressWhenReady = deferAction;
	}
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
    /**
     * Looks up the seek bar again on every call. When the service plays this playlist, it syncs
     * max, position, times and title and installs the seek listener; otherwise it resets all
     * controls to the stopped state.
     */
    private void refreshPlaybackState() {
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
	    if (seekBar != null) {
	    	if (audioService != null && isPlayingCurrentPlaylist()) {
			    seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view is cached, no
                    // title is shown, or the no_track placeholder is shown, so a newer broadcast
                    // title is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
	                int pos = audioService.getCurrentPosition();
	                // The service reports -1 when it has no position, and that shows as 0 at
	                // "0:00".
	                if (pos != -1) {
		                seekBar.setProgress(pos);
		                setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
		                seekBar.setProgress(0);
		                setCurrentTimeText("0:00");
	                }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, progressUpdater takes over the per-second updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user act here. The service seeks only if it still plays this
                // playlist, and the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
	                        	// seek if playing current playlist, else just show progress
            		            if (isPlayingCurrentPlaylist()) {
                        		    audioService.seekTo(progress);
            		            }
                        		setCurrentTimeText(TimeFormatter.format(progress));
            		        }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
		    }
		    // Reached when the service is unbound or playing another playlist.
		    seekBar.setEnabled(false);
		    seekBar.setProgress(0);
		    updatePlayPauseButtons(false);
		    setCurrentTimeText("0:00");
		    setTotalTimeText("0:00");
		    setTrackTitle(getString(R.string.no_track));
		    stopBlinking();

		    RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
		    if (trackAdapter != null) {
			    trackAdapter.notifyDataSetChanged();
		    }
	    }
    }
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio589014");
	}

	/**
	 * The position becomes each item's id and the action becomes its group, which is how
	 * onContextItemSelected decodes the choice. Invalid positions get no entries.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                String itemName = audioItem.title;
                menu.setHeaderTitle(itemName);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on phone-capable devices, matching the check in
            // setRingtoneFor.
            if(ringtoneEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Mirrors player broadcasts into the controls, but only while the service plays this
	 * activity's playlist; other broadcasts are dropped at the top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.TorteTro.extra.STATE");
				intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlayerState constant; valueOf throws on a missing or
				// unknown name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state) {
					// Preparing already shows the pause button and zeroes progress, so the UI
					// responds before audio starts.
					case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
						updatePlayPauseButtons(true);
                        stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackState();
						updatePlayPauseButtons(true);
                        stopBlinking();
						break;
					// Paused keeps the position on screen and blinks the time label.
					case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
                        stopBlinking();

                        // A real title is blanked on stop, but the no_track placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
					default:
						break;
				}

				RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
				if (trackAdapter != null) {
					trackAdapter.notifyDataSetChanged();
				}
			} else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
			} else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newTitle = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. When the player is stopped, a new title is
				// blanked unless the placeholder is currently showing, matching the Stopped case
				// above.
				if (newTitle == null || newTitle.length() == 0) {
					newTitle = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
				}
				setTrackTitle(newTitle);
			} else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Reconciles the cache entries of the playlist's tracks with the files on disk and with the
	 * player's state, on a background thread. It reads everything through its activity field,
	 * which must be assigned before execute, and returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio589014 activity;
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
	        // The list is redrawn only for a completed, non-cancelled pass that changed something.
	        if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter trackAdapter = activity.recyclerView.getAdapter();
                if (trackAdapter != null) {
                    trackAdapter.notifyDataSetChanged();
                }
	        }
        }
        @Override
		protected final void onCancelled() {

        }

		/**
		 * Without a bound cache service, or without a playlist, nothing is checked and false is
		 * returned.
		 */
		@Override
		protected final Object doInBackground(Object[] unused) {
            boolean playlistUpdated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkState.canUseCache();
                boolean queueDownloads = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop checks isCancelled on every iteration, so cancelling in onStop ends
					// it between tracks.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String stream = audioItem.uri;
							boolean isSelected = audioItem.isSameTrack(currentTrack);
							if (activity.audioCacheService.hasItem(stream)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(stream);

								// A track marked downloaded whose file is missing, or whose cache
								// use is disabled, is marked not downloaded.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.isCachedFileValid(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(stream, false);
										playlistUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(stream, true);
									} else {
										activity.audioCacheService.setStatus(stream, CacheItem.CacheState.NONE);
									}
									playlistUpdated = true;
								}
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries are queued again only while connected, and only
                                // for tracks that can be downloaded and are not live streams.
                                if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isSelected)) {
                                    activity.audioCacheService.setStatus(stream, CacheItem.CacheState.STOPPED);
                                    playlistUpdated = true;
                                }
                            }
		                    // The player's current track takes STREAMING, PLAYING or PAUSED from
		                    // the service. A stopped service leaves its entry as it is.
		                    if (isPlayingThisPlaylist && isSelected) {
                                CacheItem.CacheState cacheState;
							    AudioCacheService cacheService;
							    if (activity.audioService.isPlaying()) {
								    if (activity.audioService.isStreaming()) {
									    cacheService = activity.audioCacheService;
									    cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
									    cacheService = activity.audioCacheService;
									    cacheState = CacheItem.CacheState.PLAYING;
								    }
							    } else {
								    if (!activity.audioService.isPaused()) {
									    continue;
								    }
								    cacheService = activity.audioCacheService;
								    cacheState = CacheItem.CacheState.PAUSED;
							    }
							    cacheService.setStatus(stream, cacheState);
							    playlistUpdated = true;
						    }
					    }
                    }
				} else {
					// Without a service, only the downloaded flag and file checks run, and no play
					// states are touched.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String stream = audioItem.uri;
							if (activity.audioCacheService.hasItem(stream)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(stream);

								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(stream, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(stream, true);
									} else {
                                        activity.audioCacheService.setStatus(stream, CacheItem.CacheState.NONE);
									}
								}
								playlistUpdated = true;
							}
						}
					}
				}
			}
            return playlistUpdated;
        }
	}

	/**
	 * Applies the manager's results. A loaded or expanded playlist becomes the local one, with the
	 * saved modes, and is attached to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.TorteTro.Audio589014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old local one: true when the service has none or holds the same playlist.
				boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				Playlist loadedPlaylist = Audio589014_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// The loaded playlist is written back at once, now carrying the current modes.
					savePlaylist();
					if (updatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackState();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.TorteTro.Audio589014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt by expanding it.
				expandPlaylist();
			} else if ("com.TorteTro.Audio589014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case, without an explicit save, since expandPlaylist
				// asked the manager to save after expanding.
				boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				Playlist loadedPlaylist = Audio589014_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (updatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.TorteTro.Audio589014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.TorteTro.Audio589014.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
				// an effect here: it stops the refresh animation.
				String statusValue = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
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
	 * Reschedules itself every 1000 ms while the service plays, and stops rescheduling as soon as
	 * it does not.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
        	if (audioService != null){
    			if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
	                    seekBar.setProgress(position);
	                    setCurrentTimeText(TimeFormatter.format(position));
    		        } else {
	                    // When the service reports -1, -1 is passed as progress, which SeekBar
	                    // clamps to 0, and the label shows "0:00".
	                    seekBar.setProgress(position);
	                    setCurrentTimeText("0:00");
	                }
                    if (audioService.isPlaying()) {
		                seekBar.postDelayed(progressUpdater, 1000);
		            }
            	}
    		}
		}
	};

    /**
     * Each tick toggles the current-time label; the label is forced visible again in stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
		    if (currentTimeView != null) {
                currentTimeView.setVisibility(toggleTitleVisible ? View.VISIBLE : View.INVISIBLE);
                toggleTitleVisible = !toggleTitleVisible;
            }
        }
    });

	/**
	 * Called once the binding connects. It refreshes the UI, adopts or seeds the service's
	 * playlist, then starts any pending auto-play or refresh.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			//get service
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackState();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					// When both hold the same playlist, the local field and the adapter switch to
					// the service's instance, so order and current index are shared.
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

                        PlaylistAdapter trackAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// The service has no playlist yet; give it this one
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// Do delayed play activity if current playlist is set
				if (autoPlayTrack >= 0) {
					// Auto-play takes precedence over a pending refresh, and both are cleared once
					// used.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

            updateModeIndicators();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Only the first connection selects the shared cache and merges this playlist's cache file
	 * into it.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			//get service
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

            // The shared cache is selected, and this playlist's cache file merged into it, as soon
            // as the binder is available, before any code reads cache entries.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio589014_cache.dat");
        }
        @Override
		public void onServiceDisconnected(ComponentName name) {
			// Losing the cache service also drops activeTask.
			cacheServiceBound = false;
			activeTask = null;
		}
	};
}
