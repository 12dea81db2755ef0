/*
 * Runs one audio playlist screen: it builds or loads the playlist, binds to AudioService for
 * playback, and keeps the transport buttons, seek bar, title and list rows in step with what the
 * service reports. onStart binds the service and registers three local broadcast receivers, and
 * onStop unbinds and unregisters them, so broadcast-driven updates only arrive while the screen is
 * started. An expandable playlist comes from Audio461438_PlaylistManager, whose LOADED, NOT_LOADED
 * and EXPANDED broadcasts replace the local playlist and push it into the service; otherwise it is
 * built directly from resource arrays. Shuffle and repeat modes live in a preferences file and are
 * copied onto both the local and the service playlists, while a per-track context menu drives info
 * dialogs, permission-gated ringtone setting, sharing and cache actions.
 */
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

public class Audio461438 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean isFirstLaunch = true;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it whether the "material"
	 * parent can be reached.
	 */
	private static ParentChecker parentResolver = new ParentChecker();

	// Local broadcast manager.
	private LocalBroadcastManager localBroadcastManager;

	// Local broadcast receivers.
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null only between its registration in onStart and its
	 * unregistration in onStop; onStart checks for null, so a receiver is never registered twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Track info dialog.
	int trackInfoScrollY;
	/**
	 * Text for track info dialog 2. showTrackInfo fills these, onPrepareDialog copies them into
	 * the dialog's sections, and onSaveInstanceState stores them so the dialog can be rebuilt
	 * after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Track whose details are being fetched behind progress dialog 3. It is set before
	 * showDialog(3), cleared when the lookup finishes, fails or is cancelled, and saved as a
	 * parcelable so a recreated screen can restart the lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Lookup currently running for dialog 3; onDestroy and the progress dialog's cancel listener
	 * cancel it with interruption allowed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last live-stream URL whose Shoutcast lookup gave no result; isNewBadUrl compares against it
	 * so the same server is not queried again on the next request. Being volatile, a write from
	 * the listener is visible to any thread that reads it.
	 */
	volatile String lastBadUrl;

	/**
	 * -1 means not yet resolved; onCreate looks the id up once and the share actions use it for
	 * the fallback share text.
	 */
	int appNameId = -1;
	/**
	 * A ringtone request carried across permission dialogs and the system settings screen: code 1,
	 * 2 or 3 selects ringtone, notification or alarm, and the index is the playlist position. Both
	 * return to -1 once the request is done or abandoned.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart, so a player change made in settings is
	 * picked up when the screen returns.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/// The playlist and adapter.
	private Playlist playlist;
	/**
	 * The list view is looked up once in onCreate; several methods call getAdapter on it without a
	 * null check, so they depend on onCreate having run.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Created lazily by showToast and then reused, so each new status message replaces the text of
	 * the same toast object.
	 */
	private Toast statusToast = null;

	/**
	 * Last text put in the title view by setTrackTitleText. Comparing it with the no_track string
	 * tells whether track-specific text is showing; it is also saved and restored across
	 * recreation.
	 */
	private String statusText;
	/**
	 * True while info dialog 2 is open; the dialog's OK button and cancel listener clear it, and
	 * onPrepareDialog skips filling the dialog when it is false.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;
	/**
	 * Tints for controls and indicators; applyThemeColors replaces these defaults with colours
	 * from the theme or the toolbar swatch.
	 */
	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * Null until onServiceConnected stores the bound service, and dropped again in onDestroy,
	 * which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * bindingInProgress stops onStart from issuing a second bindService while one is pending;
	 * onStop clears both flags after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Feature switches for the toolbar share action and the per-track context menu entries; each
	 * is checked both when the menu is built and when its item is handled.
	 */
	private boolean shareActionEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;


	/**
	 * Set when cacheConnection connects. When it is null, the cache actions in the context menu
	 * fall back to starting AudioCacheService with an intent instead.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound = false;
	/**
	 * Background cache reconciliation; onStop cancels it so it does not outlive the started
	 * screen.
	 */
	private CacheSyncTask cacheTask;
	private TrackLoader pendingTrackLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each BlinkTimer tick flips the current-time text between visible and invisible. Playback
	 * pause starts it and stopBlinking ends it, forcing the text visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Flipped after applying, so the value always describes the next tick rather than
				// the current one.
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Starts false, so the first tick after start hides the time text and the second shows it
	 * again.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second while it plays: the position goes to the seek bar and time
	 * text, with -1 shown as 0:00. It reposts itself only while isPlaying is true, so the loop
	 * ends on its own when playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((audioService != null) && (seekBar != null)) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					final String timeString = TimeFormatter.format(position);
					setCurrentTimeText(timeString);
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Reposting through the seek bar ties the loop to that view; updateSeekBar
					// starts the first run.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Rotation of the default display, read once at the end of onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * refreshNeeded decides whether the refresh menu item is kept; playlistExpandable says the
	 * playlist comes from the manager and controls saving in onStop and reloading in onRestart.
	 * Both survive recreation through the saved state.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * Track requested by the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * refreshPlaylistAdapter or onServiceConnected first has both a playlist and a service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean playFirstTrack;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean configRetained;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item. If the refresh animation is requested
	 * before then, startProgressWhenReady records the request and the menu build starts it.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;

	/**
	 * Builds the share text for one track: title, then the album, artist and year that are present
	 * in parentheses, then the URI for a remote item. Example: title Song, no album, artist Band,
	 * year 1999 gives Song (Band, 1999). With no title the URI alone is used, and with neither the
	 * listening_to format is applied to an empty string.
	 */
	private String formatListeningTo(AudioItem item) {
		String text = "";
		if (item != null) {
			String songTitle = item.title;
			if ((songTitle != null) && (songTitle.length() > 0)) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				// Parentheses are only added when at least one of the three fields has text, so a
				// bare title stays bare.
				if (hasAlbum || hasArtist || hasYear) {
					songTitle += " (";

					if (hasAlbum) {
						songTitle += album;
						if (hasArtist) {
							songTitle += ", " + artist;
						}

						if (hasYear) {
							songTitle += ", " + year;
						}
					} else {
						if (hasArtist) {
							songTitle += artist;

							if (hasYear) {
								songTitle += ", " + year;
							}
						} else if (hasYear) {
							songTitle += year;
						}
					}

					songTitle += ")";
				}

				// Remote items get their address appended so the receiver of the share can open
				// the stream or file.
				if (item.isRemote()) {
					if (songTitle.length() > 0) {
						songTitle += " ";
					}
					songTitle += item.uri;
				}

				text = songTitle;
			} else {
				final String fileOrUrl = item.uri;
				if ((fileOrUrl != null) && (fileOrUrl.length() > 0)) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of setting a ringtone: records the request in the pending fields, then sets the
	 * sound at once if WRITE_EXTERNAL_STORAGE is held, or asks for it. When the system reports
	 * that a rationale is due, the rationale dialog comes first and its OK button issues the
	 * request, while the other button or a cancel clears the pending request. A granted request
	 * continues in onRequestPermissionsResult under the same code.
	 */
	private void requestStoragePermissionAndSet(int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(Audio461438.this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio461438.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Show permission rationale first. After the user has seen it, show the system permission request.
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored code because onRequestPermissionsResult
								// dispatches on it to pick the ringtone type.
								ActivityCompat.requestPermissions(Audio461438.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			// Request the permission now.
			ActivityCompat.requestPermissions(Audio461438.this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}

		// Storage permission granted. Now set the item as ringtone.
		switch (requestCode) {
			case 1:
				setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Starts the manager's LOAD action for the JSON playlist file, passing the maximum age the
	 * manager is given for its saved copy. The outcome returns later as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistIfStale(long maxAgeInMillisecs) {
		// Load the playlist unless it has been loaded recently.
		Intent loadIntent = new Intent("com.TorteTro.Audio461438.PlaylistManager.action.LOAD",
				null, this, Audio461438_PlaylistManager.class);
		loadIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461438_playlist.json");
		loadIntent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
		startService(loadIntent);
	}

	/**
	 * Called from the lookup tasks' completion listeners, so the UI work is posted to the handler.
	 * It removes progress dialog 3 and opens info dialog 2. For a live stream only title, Shoutcast
	 * status and description are filled; artist, album and year are cleared, so their sections stay
	 * hidden. Any other item shows its file metadata: title, artist, album and year.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Reset info task.
		trackInfoTask = null;
		// Cleared before the posted UI work runs, so a rotation in between does not restart a
		// lookup that already finished.
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";
					TrackInfo2 tags = ((info != null) && !item.type.isLiveStream()) ? info : TrackInfo2.empty();
					if (item.type.isLiveStream() && (info != null) && (info != TrackInfo2.empty())) {
						final String newLine = System.getProperty("line.separator");
						final StringBuilder sb = new StringBuilder();

						// Example: a stream item titled Radio X whose server reports song Track Y
						// gets the title Radio X, two line breaks, then Track Y; with no song
						// title only Radio X is shown.
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;

						// A non-zero status reads as online; the lines below then add listener
						// counts, peak, maximum and bitrate, each on its own line.
						sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(newLine);

						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(newLine);

						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(newLine);

						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(newLine);

						sb.append(getString(R.string.metadata_bitrate, info.bitrate));

						shoutcast = sb.toString();
					} else {
						trackInfoTitle = (tags.getSongTitle().length() > 0) ? tags.getSongTitle() : item.title;
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = tags.artist;
					trackInfoAlbum = tags.album;
					trackInfoYear = tags.year;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle button: accent when shuffling, secondary otherwise. The sequential and
	 * unknown cases also reset the icon, while SHUFFLE keeps whatever drawable the button already
	 * has.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		final ImageButton currentImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (currentImageButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					currentImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					currentImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					currentImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}

			currentImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * loadSavedShuffleMode yields SEQUENTIAL when nothing is stored and null only when the
	 * preferences object itself is null, so the playlist and service fallbacks below apply only in
	 * that case.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Get the shuffle mode. Use the saved shuffle mode when possible. If there is no saved mode, use the local
		// playlist's mode, or else the service's.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * Applies a shuffle mode wherever it is held: the local playlist, the service's playlist, the
	 * indicator and the PLAYLIST_MODE preference, then shows the message if one is given. Passing
	 * null or an empty message, as the options menu does, skips the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Update the local playlist.
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Turning shuffle on reorders the list right away; turning it off only changes the
			// mode field and leaves the current order in place.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the service's playlist.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Only change the order of the service playlist's tracks if it does not match the local playlist. If
				// a local playlist is not currently available, assume that the service's playlist is the correct one.
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the UI.
		updateShuffleIndicator(mode);

		// Save the shuffle mode as a setting.
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getShuffleMode call already reads the
				// new value.
				editor.commit();
			}
		}

		// Show a toast.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Tints the repeat button and picks its icon: the repeat-one drawable for ONE_TRACK, the plain
	 * repeat drawable otherwise; OFF uses the secondary colour and both repeating modes the accent
	 * colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView currentImageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (currentImageButton != null) {
			int color;
			switch (mode) {
				// The default label shares the OFF case, so an unknown mode is drawn like OFF.
				default:
				case OFF:
					currentImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					currentImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					currentImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					currentImageButton.setColorFilter(ThemeUtils.resolveColor(Audio461438.this, R.attr.colorPrimary));
					color = accentColor;
					break;
			}

			currentImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same lookup order as getShuffleMode: with no stored value the preference read yields OFF, so
	 * the playlist and service fallbacks apply only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Get the repeat mode. Use the saved repeat mode when possible. If there is no saved mode, use the local
		// playlist's mode, or else the service's.
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * The service is told through its own setRepeatMode call rather than by editing its playlist;
	 * the local playlist, indicator and REPEAT_MODE preference follow, then the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Tell the service to repeat tracks or not.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Update the local playlist.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update the UI.
		updateRepeatIndicator(mode);

		// Save the repeat mode as a setting.
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show a toast.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the one cached toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * The save intent carries only the file name, so the playlist itself is handed over through
	 * the manager's static current-playlist slot, which is set before the service is started.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.TorteTro.Audio461438.PlaylistManager.action.SAVE",
				null, this, Audio461438_PlaylistManager.class);
		saveIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461438_playlist.json");
		Audio461438_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * dismissing the dialog without a button goes to the cancel listener.
	 */
	private void showPermissionRationale(String text,
										 DialogInterface.OnClickListener listener,
										 DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio461438.this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService == null) || (newPlaylist == null)) {
			return;
		}

		final Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.logState();

			// When the service already holds exactly the local playlist, only the player state is
			// copied below. Otherwise a service playlist that is a different list entirely is left
			// untouched and this method returns early without installing anything.
			if (!servicePlaylist.isEqualTo(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				// Example: the service is on index 4, but after a reload that slot holds another
				// item; the service's current item is then searched for in the new playlist, first
				// by item and then by URI, and if it is found at 7 the new playlist selects 7.
				int index = servicePlaylist.getCurrentIndex();

				// The audio service's playlist is based on the new one.
				// Try to find the current track in the new playlist so it can be selected.
				if ((index == -1) ||
						!AudioItem.areSame(servicePlaylist.getItem(index),
								audioService.getCurrentItem())) {
					// A null current item leaves index -1, which fails isValidIndex, so the new
					// playlist keeps its own selection.
					final AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null) {
						index = newPlaylist.indexOf(serviceItem);
						if (index == -1) {
							// An exact match was not found. Try using the URI instead.
							index = newPlaylist.indexOfUri(serviceItem.uri);
						}
					} else {
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}

			// Copying the service's state lets the list show play or pause markers for the right
			// row straight after the swap.
			newPlaylist.playerState = audioService.getState();
		}

		// Reached whenever a service is bound and a playlist given, including when the service had
		// no playlist yet.
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Reacts to playback broadcasts from the service. Every event is dropped unless the service is
	 * playing this screen's playlist, so another playlist playing elsewhere never changes these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Ignore this event if it does not apply to the current playlist.
			if (!isPlaybackOfCurrentPlaylist()) {
				return;
			}

			if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.TorteTro.extra.STATE");
				intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
				final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

				switch (state) {
					// Playing restarts the progress polling through updateSeekBar and ends any
					// pause blinking.
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;

					// A paused track blinks its current time until playback resumes or stops.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
					}
					break;

					case Stopped: {
						// onStop drops the seek bar reference, so it is looked up again before
						// being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						stopBlinking();

						// Clears the title only when it shows track text, keeping the no_track
						// placeholder in place.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
					}
					break;

					// Entering preparation shows the pause button right away and zeroes the bar,
					// since the duration is only known once audio starts.
					case Preparing: {
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						// Reset the seek bar now.  We won't know the actual length until later when
						// the audio starts playing.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;

					default:
						break;
				}

				// Update the current track indicator.
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int currentPosition = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);

					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			} else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
				// Example: with the service stopped and the title showing a track name, incoming
				// text becomes empty; if the title already shows no_track, the incoming text is
				// shown as is.
				if ((text == null) || (text.length() == 0)) {
					// Set the item title to the default value.
					text = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() ==
						AudioService.PlayerState.Stopped)) {
					// Do not update the title text when in the STOPPED state.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						// Instead, clear any existing text that was specific to
						// the track.
						text = "";
					}
				}

				setTrackTitleText(text);
			} else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {
				// Ignore this event.
			} else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's static
	 * current playlist, reapply the saved modes, sync it into the service and refresh the list;
	 * LOADED then saves it and updates the seek bar, while EXPANDED stops the refresh animation.
	 * NOT_LOADED expands the resource playlist instead, and an expansion error also stops the
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.TorteTro.Audio461438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the old playlist before it is replaced; it is also true when
				// the service holds no playlist at all.
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if ((audioServicePlaylist == null) || audioServicePlaylist.isSamePlaylist(playlist)) {
						wasPlaying = true;
					}
				}

				// Read before the swap so the saved preferences, not whatever modes the loaded
				// file carried, decide shuffle and repeat.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio461438_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					// syncServicePlaylist returns without installing anything when the service
					// holds a different list; this step installs the new playlist anyway when the
					// service's list was this screen's own or absent.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// A paused session of this playlist resumes its blinking time after the
					// reload.
					if ((audioService != null) && isPlaybackOfCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.TorteTro.Audio461438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If the resource playlist has not been expanded yet, expand it now.
				expandPlaylist();
			} else if ("com.TorteTro.Audio461438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if ((audioServicePlaylist == null) || audioServicePlaylist.isSamePlaylist(playlist)) {
						wasPlaying = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio461438_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stopped whether or not a playlist came back, so the animation never keeps
				// running after an expansion result.
				stopRefreshAnimation();
			} else if ("com.TorteTro.Audio461438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Ignore this action.
			} else if ("com.TorteTro.Audio461438.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status name comes from the broadcast extra; only ERROR_EXPANDING changes
					// the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						// Ignore other errors.
						default:
							break;
					}
				}
			}
		}
	}

	private void startRefreshAnimation() {
		/// Null indicates that this menu item cannot be updated now, so wait.
		boolean needToWait = (refreshMenuItem == null);

		// With a menu item available the action view is expanded now; otherwise the request waits
		// in startProgressWhenReady until onCreateOptionsMenu runs.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}

		startProgressWhenReady = needToWait;
	}

	/**
	 * Also clears any waiting request, so a menu built later does not start an animation that was
	 * already stopped.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. An
	 * expander-built playlist carrying the id, load mode, saved modes and owner class goes into
	 * the manager's static slot first; the intent then names the four resource arrays and the JSON
	 * file and asks for a save after expanding. The answer is a PLAYLIST_EXPANDED or ERROR
	 * broadcast, which stops the animation started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.TorteTro.Audio461438.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio461438_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same id string serves in onPrepareDialog as the asset folder when no playlist is
		// loaded.
		expander.id = "Audio461438" + "/playlist_28";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio461438_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio461438_track_files);
		expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio461438_track_titles);
		expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio461438_track_descriptions);
		expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio461438_track_types);
		expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME",
				"Audio461438_playlist.json");
		expandIntent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Puts the current playlist into the list, restores the scroll position, then consumes any
	 * pending auto-play. A specific autoPlayTrack wins over playFirstTrack, and either plays only
	 * when the service is stopped, or paused on another playlist, so a running session of this
	 * list is not restarted. Example: autoPlayTrack 3 with the service paused on this same list
	 * clears the request without playing.
	 */
	private void refreshPlaylistAdapter() {
		// Update the playlist view.
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			// The screen itself serves as all three listeners, which is how row clicks and context
			// menus reach onTrackClick and onCreateTrackContextMenu.
			playlistView.setAdapter(new PlaylistAdapter(
					this, this, this,
					playlist,
					R.layout.audio_list_row_audio461438));
		} else {
			// The playlist adapter should be notified of the data change here.
			final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Scroll to the last known position within the result list.
		restoreListPosition();

		// Start automatic playback if it was requested.
		if ((playlist == null) || (audioService == null)) return;

		if (autoPlayTrack >= 0) {
			// If an automatic play track has been specified, try to play it now since the list has been fully loaded
			// now.
			final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			if (!playFirstTrack) return;

			final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
				playTrackAt(0);
			}
		}

		playFirstTrack = false;
	}

	/**
	 * Reads the listIndex saved by saveListPosition from the activity's private preferences,
	 * defaulting to the top row.
	 */
	private void restoreListPosition() {
		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// Get the saved index.
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or row 0 when none is fully visible and the layout
	 * manager reports -1, together with the player state name and current track index.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}

		// Save the scroll position of the list.
		int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstItemIndex == -1) {
			firstItemIndex = 0;
		}

		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstItemIndex);

				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio461438_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A vibrant colour of -1 leaves the controls bar colour unchanged; the foreground colour is
	 * passed on, where -1 makes applyThemeColors read the accent from the theme instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int foregroundColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;

			final LinearLayout toolbar = ((LinearLayout) findViewById(R.id.music_controls));

			if (toolbar != null) {
				toolbar.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(foregroundColor);
	}

	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters here: the controls stub is inflated before the buttons are looked up, the list
	 * view and its layout manager exist before any refreshPlaylistAdapter call, and saved state is
	 * read before the playlist is loaded because an open track info dialog changes the load age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio461438_activity_title);

		// Inflate the music controls.
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps the id it already carries.
			musicControlsStub.setInflatedId(View.NO_ID);
			// If inflation produces no view, the stub is hidden and the null checks on each button
			// below skip their listeners.
			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Register the listeners for all the player control buttons.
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Get references to important views and the layout manager.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the view's size, which lets the view skip relayout when the adapter's
		// contents change.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// Restore state.
		boolean showingTrackInfoTask = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfoTask = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means a lookup was running; when the managed progress dialog is
			// restored, its prepare step starts the lookup again from this item.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingTrackInfoTask = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the title right away so the bar does not flash the placeholder before
				// the service reports.
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set the current track if there is one supplied.
		final Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent does not name a track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Create the default playlist.
		playFirstTrack = false;

		// The manager is busy and will report through a broadcast, so nothing is loaded here. On a
		// fresh start the expandable flag is worked out now; after recreation the saved flags are
		// kept.
		if (Audio461438_PlaylistManager.isLoadingOrExpanding(this)) {
			// The playlist manager is currently busy. Wait until it has finished.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio461438_track_types, R.array.Audio461438_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio461438_PlaylistManager.isExpanding(this)) {
				// Show the refresh animation.
				startRefreshAnimation();
			}
		} else {
			// If the playlist is in an expandable format, load it unless it has
			// been loaded recently.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio461438_track_types, R.array.Audio461438_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				// 0 while a track info dialog or lookup was open before recreation, otherwise
				// 86400000 ms, which is 24 hours.
				loadPlaylistIfStale((showingTrackInfo || showingTrackInfoTask) ?
						0L : 86400000L);
			} else {
				// Non-expandable playlists are built directly from the resource arrays; auto-play
				// waits because no service is bound yet at this point.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio461438" + "/playlist_28";

				final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio461438_track_files,
						R.array.Audio461438_track_titles,
						R.array.Audio461438_track_descriptions,
						R.array.Audio461438_track_types);
				resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		}

		// Set the volume controls for this activity to audio.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply the theme.
		applyThemeColors(-1);
	}

	private void applyThemeColors(int foregroundColor) {
		// -1 means read the accent from the primary colour of the toolbar theme; a real colour
		// from the toolbar swatch is used as is. The secondary colour is then derived from the
		// accent, or equals it when no toolbar theme resolves.
		if (foregroundColor == -1) {
			// Get the text color from the theme.
			final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context foregroundColorResId = ThemeUtils.getThemedContext(this, themeResId);
				accentColor = ThemeUtils.getPrimaryColor(foregroundColorResId);
			}
		} else {
			accentColor = foregroundColor;
		}

		// Default for when the theme lookup below fails, keeping the two tints equal.
		secondaryColor = accentColor;

		final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			final Context foregroundColorResId = ThemeUtils.getThemedContext(this, themeResId);
			secondaryColor = ThemeUtils.getSecondaryColor(foregroundColorResId, accentColor);
		}

		final ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(accentColor);
		}

		final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(accentColor);
		}

		final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			// The indicators get the secondary tint here; updateShuffleIndicator and
			// updateRepeatIndicator later switch to accent when their mode is active.
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(accentColor);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();
		// Play hands the whole playlist to the service and starts from its current index, or index
		// 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio461438");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While this playlist is playing, previous and next go to the service; otherwise only
			// the local selection moves and the rows are redrawn, and with no playlist an error
			// toast is shown.
			if (isPlaybackOfCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				// Nothing is playing, so just move the selection.
				playlist.previous();
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaybackOfCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				// Nothing is playing, so just move the selection.
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as shuffling, so a press always turns shuffle
			// off or on.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycle through the repeat modes.
			switch (getRepeatMode()) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced with
				// its own message.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the main activity menu.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		/// Add the share action to the toolbar.
		if (shareActionEnabled) {
			// Find the share menu item in the menu resource
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			/// Share action is disabled.
			menu.removeItem(R.id.share);
		}

		/// Add the refresh action to the toolbar.
		if (refreshNeeded) {
			// The item is kept so the refresh animation can be started or stopped later; a start
			// that was waiting for the menu runs now.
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Marks the submenu entry matching the current mode each time the menu opens, so
				// the checks follow changes made through the buttons.
				final MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode.
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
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

				final MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancel any track info request that is still running.
		if (trackInfoTask != null) {
			// Cancelling stops a late result from posting dialog work to a screen that is going
			// away.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		// Only the reference is dropped here; unbinding already happened in onStop.
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final LayoutInflater inflater = LayoutInflater.from(this);
		Dialog dialog;
		switch (id) {
			// Progress dialog shown while track details load. Cancelling it stops the lookup and
			// removes the dialog, so a later showDialog(3) builds it afresh.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the track info task and get rid of the dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;

			case 2:
				// The inflated view is kept so onPrepareDialog can fill its sections and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
						})
						.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it fills the sections from the
	 * trackInfo fields, and for dialog 3 it starts the lookup for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Skipped when the info dialog is not meant to be showing or its view does not
				// exist.
				if (!showingTrackInfo || (trackInfoView == null)) break;

				// Remove each section that is empty.
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// Set the title text to be the item name
					final String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					titleTextView.setText(title);
				}

				// Remove the views related to the artist if the field is not populated.
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section below follows the same rule: an empty or null field hides its
				// heading, separator and text together.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Remove the views related to the album if the field is not populated.
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				// Remove the views related to the year if the field is not populated.
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				// Remove the views related to the Shoutcast status if the field is not populated.
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				// Remove the views related to the description if the field is not populated.
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog's pending layout pass,
							// restoring the position captured by onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;

			case 3: {
				final AudioItem trackItem = pendingTrackItem;
				// No item means nothing to look up; the removal is posted rather than done inside
				// the prepare callback.
				if (trackItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Close the dialog now. There is nothing to show.
								removeDialog(3);
							}
						});
					}

					break;
				}

				// Live streams are asked for Shoutcast server details; every other item has its
				// file tags read.
				if (trackItem.type.isLiveStream()) {
					// Get the track info from the Shoutcast server, unless it failed the last time.
					if (isNewBadUrl(trackItem.uri)) {
						// The Shoutcast task runs only when this URL differs from the last one
						// that gave no result; a repeat of a failed URL goes straight to an empty
						// info dialog.
						pendingTrackItem = trackItem;

						final TrackLoader shoutcastTask = new TrackLoader(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								// A missing or empty result marks the URL, so the next request for
								// it skips the network.
								if (info == null || info == TrackInfo2.empty()) {
									lastBadUrl = trackItem.uri;
								}

								showTrackInfo(trackItem, info);
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(trackItem.uri);
					} else {
						// A URL that failed last time still shows the dialog, just without server
						// details.
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				} else {
					// Get track info from the loader.
					pendingTrackItem = trackItem;

					// For files, a null result means failure: the progress dialog is removed and
					// no info dialog opens.
					final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 info) {
							if (info == null) {
								trackInfoTask = null;
								pendingTrackItem = null;
								handler.post(new Runnable() {
									@Override
									public void run() {
										// The loader has failed so get rid of the progress dialog.
										removeDialog(3);
									}
								});

								return;
							}

							showTrackInfo(trackItem, info);
						}
					};
					if (trackItem.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try {
							// Example: asset folder Audio461438/playlist_28 and item a.mp3 give
							// Audio461438/playlist_28/a.mp3; with a null or empty folder the
							// item's own URI is used.
							String fromUri = trackItem.uri;
							String folder = (playlist != null) ? playlist.folder : "Audio461438" + "/playlist_28";
							if ((folder != null) && !"".equals(folder)) {
								fromUri = folder + "/" + fromUri;
							}

							AssetFileDescriptor afd = getAssets().openFd(fromUri);
							assetTask.execute(afd);
						} catch (IOException e) {
							// A missing asset clears the lookup and removes the progress dialog,
							// the same way a null loader result does.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// The loader has failed so get rid of the
										// progress dialog.
										removeDialog(3);
									}
								});
							}
						}
					} else {
						// Anything that is neither a stream nor an asset has its tags read from
						// its URI.
						final StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;

						streamTask.execute(trackItem.uri);
					}
				}
			}

			break;

			default:
				break;
		}
	}

	/**
	 * Saves what onCreate needs to rebuild the screen: the running lookup, the last bad URL, the
	 * info dialog's texts and scroll position, the refresh flags and the title text. The scroll is
	 * read from the live dialog view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		/// Save track info results.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		/// Save the scroll position of the track info dialog.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		/// Save the refresh action state.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		/// Save status text.
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause resets the
		// flag.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The list position is saved on every pause so restoreListPosition can return to it after
	 * reloads.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Save the scroll position of the list.
		saveListPosition();

		configRetained = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Permission results for codes 1 to 3 set the matching sound for the stored track index, since
	 * the result itself carries no track. Other codes go to the superclass, and the pending
	 * request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If the request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// If the request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// If the request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * 50 is the request code used by requestWriteSettingsPermission. Back from the system settings
	 * screen, the permission is checked again and, if it was granted, the stored ringtone request
	 * moves on to its storage permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		/// Did the user approve this app to change system settings?
		if (requestCode == 50) {
			/// Now make sure that the permission has actually been granted.
			if (canWriteSettings()) {
				/// Now check if we need to set a ringtone again.
				if (((pendingRequestCode != -1) &&
						(pendingTrackIndex != -1))) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Only expandable playlists are refreshed on return: an EXPANDED status expands again, while a
	 * SAVED playlist is reloaded when the manager's copy is older than 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio461438_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// If the resource playlist was already expanded, see if it's time to reload it.
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	/**
	 * Binds the playback service, registers the three receivers and refreshes the controls; onStop
	 * reverses each of these.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Set the player type again in onStart() because the
		// default player may have changed in the settings since
		// the last time we were active.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the streaming service.
		if (!audioServiceBound && !bindingInProgress) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			bindingInProgress = true;
			final Intent audioServiceIntent = new Intent(
					"com.TorteTro.audio.action.START",
					null, this, AudioService.class);
			audioServiceIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Register a receiver to receive updates about the player state
		// progress, important errors, and new media metadata being available.
		if (audioServiceReceiver == null) {
			final IntentFilter filter =
					new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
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

		// Register a receiver to receive updates about ringtone events.
		if (ringtoneReceiver == null) {
			final IntentFilter filter =
					new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.TorteTro.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register a receiver to receive updates about the result of the resource playlist expansion.
		if (playlistManagerReceiver == null) {
			final IntentFilter filter =
					new IntentFilter("com.TorteTro.Audio461438.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.TorteTro.Audio461438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.TorteTro.Audio461438.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.TorteTro.Audio461438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.TorteTro.Audio461438.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the UI now.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is still saving or expanding it.
		if (playlistExpandable) {
			if (!Audio461438_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancel any cache update that is being performed.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			bindingInProgress = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so the setters look the views up again after the screen restarts.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * When the service connects, this stores it, refreshes the controls and restarts blinking if
	 * paused. An empty service gets the local playlist, and a service already on this list has its
	 * copy adopted by the screen and the adapter. Any pending auto-play then runs, and finally the
	 * indicators are redrawn.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder binder) {
			final ServiceBinder serviceBinder = (ServiceBinder) binder;

			// The service instance is read from the binder's serviceRef and may be null, which is
			// why the checks below repeat.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			audioServiceBound = true;

			// Make sure all the current UI elements are up to date.
			updateSeekBar();

			// Update the blinking time to match the player's state.
			if ((audioService != null) && isPlaybackOfCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null)) {
				// Use the service's playlist if it matches the current one. If the service has no playlist, put the
				// current playlist into the service now.
				final Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist in the service, or an empty one, the local playlist is
				// installed and auto-resume is turned off.
				if ((servicePlaylist == null) ||
						(servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Taking the service's own copy makes the screen show the service's current
					// index and order, not the ones it loaded itself.
					playlist = servicePlaylist;

					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					// Reload the playlist in the view.
					final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play here covers the case where the playlist was ready before the service;
				// the flags are cleared so refreshPlaylistAdapter does not play the track again.
				if (autoPlayTrack >= 0) {
					/// Track number specified. Play this track now.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else {
					if (playFirstTrack) {
						/// Play the first track.
						playTrackAt(0);
						playFirstTrack = false;
					}
				}
			}

			// Update the indicator icons to make sure they are correct.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder binder) {
			final ServiceBinder serviceBinder = (ServiceBinder) binder;

			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheServiceBound = true;

			// Selects the shared cache file, then calls mergeAndDelete with this screen's own
			// cache file name.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio461438_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;

			pendingTrackLoader = null;
		}
	};

	private void setTrackTitleText(String text) {
		// Recorded even when the view is missing, so the text is still saved in the instance state
		// and compared against no_track later.
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Change the buttons around to match the state.
		final boolean isActive = (playing && isPlaybackOfCurrentPlaylist());
		// The pause button shows only while playing this screen's playlist; in every other case
		// the play button shows.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateSeekBar() {
		// Setup the update mechanism so the track pointer moves appropriately.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With no service, or a service playing another list, everything resets: disabled bar,
			// zero times, the no_track title, no blinking, and redrawn rows.
			if ((audioService == null) || !isPlaybackOfCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();

				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				// Example: duration 185000 sets the bar's maximum to 185000; a position or
				// duration of -1 is shown as 0:00. Polling starts only while the service is
				// playing.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when none is tracked yet or the
					// placeholder is showing, so an error message already on screen is not
					// overwritten.
					if ((titleView == null) || (statusText == null) ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int currentTime = audioService.getCurrentPosition();
					String timeString;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						timeString = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);

					currentTime = audioService.getDuration();
					if (currentTime != -1) {
						timeString = TimeFormatter.format(currentTime);
					} else {
						timeString = "0:00";
					}
					setTotalTimeText(timeString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Update the seek bar when it is seeked.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Only user drags seek, and only while this list plays; otherwise the drag
						// just moves the time text.
						if ((fromUser == true) && (audioService != null)) {
							// Seek to the corresponding position in this track, if that track is
							// currently playing.
							if (isPlaybackOfCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							// Set the current time text to reflect the seek.
							final String timeString = TimeFormatter.format(progress);
							setCurrentTimeText(timeString);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do not do anything.
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do not do anything.
					}
				});

				// Called last so the buttons match the service even when it has no track yet.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Only acts once the time view has been found; the view is forced visible because the blinker
	 * may have stopped on a hidden tick.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and a phone for the ringtone type. Example: a device with no phone radio gets the wifi
	 * message for a ringtone but can still set a notification sound. SetRingtoneService receives
	 * the item, the playlist folder and the type.
	 */
	private void setRingtoneForTrack(final int pos, int ringtoneType) {
		// Show an error only if there is no external storage at all.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item =
						playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!isCellularDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Start the service that will set the ringtone.
						final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.TorteTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void playTrackAt(int position) {
		// Set the currently selected track in the playlist.
		if (playlist != null) {
			// The index is selected even when the service is missing, so the list still highlights
			// the chosen row.
			playlist.setCurrentIndex(position);
		}

		// The item comes from the adapter, so a missing adapter or an out-of-range position stops
		// here without playing anything.
		final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if ((item != null) && (audioService != null)) {
			// Hand the playlist to the service.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// Tell the audio playback service to start playing the track.
			final Intent improperIntent =
					new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
			improperIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", position);
			startService(improperIntent);

			// Let the track title view be looked up again.
			titleView = null;

			// Binding with the same play intent guarantees the service exists even if the earlier
			// binding ended.
			if (!audioServiceBound) {
				bindingInProgress = true;
				bindService(improperIntent, audioConnection,
						BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored, since they do not point at a row.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio461438");
	}

	private String getRingtoneTypeLabel(int ringtoneType) {
		int resourceId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				// Only the three RingtoneManager types have labels; any other type throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resourceId);
	}

	/**
	 * One preferences file for the audio settings, holding the REPEAT_MODE and PLAYLIST_MODE keys
	 * written by the two mode setters.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
				"com.TorteTro.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences settings = getAudioPreferences();
		// A missing key yields OFF; null comes back only when the preferences object is null.
		return ((settings != null) ?
				Playlist.RepeatMode.valueOf(
						settings.getString("REPEAT_MODE",
								Playlist.RepeatMode.OFF.name())) : null);
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences settings = getAudioPreferences();
		return ((settings != null) ?
				Playlist.ShuffleMode.valueOf(
						settings.getString("PLAYLIST_MODE",
								Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
	}

	/**
	 * A null URL returns false, so a missing URI is treated like a known bad one and no lookup is
	 * started for it.
	 */
	private boolean isNewBadUrl(String url) {
		// If the lastBadUrl is null, then this is definitely a new url.
		// Otherwise, if the lastBadUrl does not match this url, it's also new.
		return ((url != null) && !url.equals(lastBadUrl));
	}

	/**
	 * The check most playback handling depends on: a service is bound, a playlist is loaded, and
	 * the service is playing that same list.
	 */
	private boolean isPlaybackOfCurrentPlaylist() {
		return ((audioService != null) && (playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Below Android M there is no separate write-settings permission, so the answer there is
	 * always true.
	 */
	private boolean canWriteSettings() {
		// Return if the user has write settings permission
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(Audio461438.this) : true);
	}

	/**
	 * Stores the ringtone request, then asks the user to grant write-settings in the system screen
	 * opened with request code 50; onActivityResult continues from there. Declining or cancelling
	 * clears the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent manageWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						manageWriteSettingsIntent.setData(Uri.parse("package:com.TorteTro"));
						startActivityForResult(manageWriteSettingsIntent, 50);
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Shuffle entries leave status false, so the superclass also sees those selections; repeat
	 * entries report handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean status = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// Save the scroll position of the list.
				saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio461438");
				status = true;
				break;

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				status = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					status = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					status = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					status = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				status = true;
				break;

			case R.id.share:
				String tempText = "";

				// A track in the service takes priority: its now-playing text, unless empty or the
				// no_track placeholder, plus the URI of a remote item.
				if ((audioService != null) && audioService.hasTrack()) {
					// Now playing.
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track))) {
						tempText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (tempText.length() > 0) {
							tempText += " ";
						}
						tempText += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// No audio is playing, so share the playlist's current track.
					tempText = formatListeningTo(playlist.getCurrentItem());
				}

				// With nothing to describe, the share names the app instead of a track.
				String shareText = (tempText.length() == 0) ? getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameId)) : tempText;

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				status = true;
				break;

			default:
				status = false;
				break;
		}

		return status ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * The group id encodes the action and the item id the playlist position, which
	 * onContextItemSelected reads back. The ringtone entry is offered only on devices with a phone
	 * radio.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist == null) ||
				!playlist.isValidIndex(position)) {
			return;
		}

		final AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);

			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && isCellularDevice()) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle the context menu events here.
		int categoryId = item.getGroupId();
		final int trackIndex = item.getItemId();
		// An item id of -1 carries no track, so such items go to the superclass.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (categoryId) {
			// Track info shows progress dialog 3, whose prepare step starts the lookup for
			// pendingTrackItem.
			case 6: {
				// Track information
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						pendingTrackItem = trackItem;
						showDialog(3);
					}
				}
			}
			break;

			// Groups 1 to 3 share one chain: write-settings permission on Android M and newer,
			// then storage permission, then the sound is set.
			case 1: {
				// Set ringtone
				if (ringtoneMenuEnabled) {
					// Make sure this app has the WRITE_SETTINGS system permission first.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					} else {
						requestStoragePermissionAndSet(1, trackIndex);
					}
				}
			}
			break;

			case 2: {
				// Set notification sound
				if (notificationMenuEnabled) {
					// Make sure this app has the WRITE_SETTINGS system permission first.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					} else {
						requestStoragePermissionAndSet(2, trackIndex);
					}
				}
			}
			break;

			case 3: {
				// Set alarm sound
				if (alarmMenuEnabled) {
					// Make sure this app has the WRITE_SETTINGS system permission first.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					} else {
						requestStoragePermissionAndSet(3, trackIndex);
					}
				}
			}
			break;

			// A null share intent means an error toast was already shown.
			case 4: {
				// Share
				if (shareMenuEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							final String text = formatListeningTo(audioItem);

							String shareText =
									(text.length() == 0) ? getString(R.string.listening_to,
											AppInfo.getAppName(this, appNameId)) : text;

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
			}
			break;

			// Download and play: the cache service is asked to download the track and then fire a
			// pending play intent, which carries the track index, playlist id, manager prefix,
			// title and a pending load intent so the service can rebuild the playlist.
			case 11: {
				// Download and play.
				if (playlist == null) return true;

				AudioItem audioItem = playlist.getItem(trackIndex);
				if ((audioItem == null) ||
						!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
					return true;
				}

				// Tell the cache service to download the track now and play it when it's done.
				final int requestCode = IdGenerator.next();
				final Playlist workingPlaylist = playlist;
				final String trackTitle = audioItem.title;
				final Intent playbackIntent = new Intent("com.TorteTro.audio.action.PLAY",
						null, this, AudioService.class);
				playbackIntent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
				playbackIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);

				// Put the playlist and playlist manager info into the intent so these can be restored when the service
				// starts up.
				if (workingPlaylist != null) {
					playbackIntent.putExtra("com.TorteTro.extra.PLAYLIST_ID", workingPlaylist.id);
				}
				playbackIntent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
						Audio461438_PlaylistManager.getActionPrefix());

				if ((trackTitle != null) && !trackTitle.isEmpty()) {
					playbackIntent.putExtra("com.TorteTro.extra.TITLE", trackTitle);
				}

				final Intent loaderIntent = Audio461438_PlaylistManager.createLoadIntent(
						this, "Audio461438_playlist.json");
				playbackIntent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(),
								loaderIntent, 0));

				final PendingIntent playIntent = PendingIntent.getService(this,
						requestCode, playbackIntent, 0);
				if (playIntent != null) {
					// A bound cache service is called directly; otherwise the download is
					// requested through an intent with autoplay on.
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, true, playIntent);
					} else {
						final Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", playIntent);
						startService(downloadIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio461438");
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;

			case 12: {
				// Queue for download.
				if (playlist == null) return true;

				AudioItem audioItem = playlist.getItem(trackIndex);
				if ((audioItem == null) ||
						!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
					return true;
				}

				// Queues the download without playback, directly or through an intent with
				// autoplay off.
				if (cacheService != null) {
					cacheService.queueDownload(audioItem.uri);
				} else {
					final Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			break;

			// Cancelling needs a bound cache service; without one nothing happens.
			case 13: {
				// Cancel download.
				if ((playlist == null) || (cacheService == null)) return true;

				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

			// Both groups play the chosen track and log the same event.
			case 14:
			case 15: {
				// Play
				playTrackAt(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio461438");
			}
			break;

			case 16: {
				// Pause
				boolean showPauseIntent = false;
				// Pause applies only when the service is playing this list and the chosen row is
				// its current track; stop below uses the same check.
				if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					showPauseIntent = true;

					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				if (showPauseIntent) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case 17: {
				// Stop
				boolean showStopIntent = false;
				if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					showStopIntent = true;

					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				if (showStopIntent) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case 18: {
				// Rewind the track to the beginning.
				if ((audioService != null) && (playlist != null)) {
					boolean listChanged = false;
					// For the current track the service seeks to 0 and the cached size is reset;
					// for other tracks only the cached size is reset, which needs a bound cache
					// service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setSize(playlist.getUri(trackIndex), 0);
						}
						listChanged = true;
					} else {
						if (cacheService != null) {
							cacheService.setSize(playlist.getUri(trackIndex), 0);
							listChanged = true;
						}
					}

					if (listChanged) {
						final RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case 19: {
				// Delete download
				if (playlist == null) return true;

				// Deletes the cached file directly or through an intent when no cache service is
				// bound.
				AudioItem audioItem = playlist.getItem(trackIndex);
				if ((audioItem == null)) {
					return true;
				}

				if (cacheService != null) {
					cacheService.deleteFromCache(audioItem.uri);
				} else {
					final Intent downloadIntent = new Intent("com.TorteTro.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
					startService(downloadIntent);
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone, so the ringtone entry stays available.
	 */
	private boolean isCellularDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// Do not enable the ringtone menu item unless the device is a phone.
		return ((telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	// Returns true if external storage is mounted.
	private static boolean isExternalStorageMounted() {
		// Compares with the storage state string for mounted media.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with what the
	 * service is playing, then redraws the list if any record changed. activity must be assigned
	 * before execute, because doInBackground reads its playlist and services.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio461438 activity;

		@Override
		protected Boolean doInBackground(Void... args) {
			boolean result = false;

			if ((activity.playlist != null) &&
					(activity.cacheService != null)) {
				// Update the current cache status and the corresponding playlist to reflect this new state.
				boolean playlistChanged = false;
				// Read once per run so every item is judged against the same storage state. When
				// cacheEnabled is false, every fileExists below is false, so downloaded items
				// lose their flag.
				boolean cacheEnabled = NetworkState.canUseCache();
				// Re-queuing queued items happens only while connected.
				boolean downloadingEnabled = NetworkState.isConnected();

				if (activity.audioService != null) {
					// Match up the downloads with what the service is playing.
					boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in so no row
					// matches as current.
					final AudioItem currentTrackItem = playingCurrentPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					final int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// Cancellation is checked once per item, so a cancel stops the loop at the
						// next item.
						if (isCancelled()) break;

						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						final String filename = item.uri;
						final boolean isCurrentItem = item.isSameTrack(currentTrackItem);

						// Step 1: Set all the states that aren't actually playing in the way the audio player sees it.
						if (activity.cacheService.hasItem(filename)) {
							final CacheItem playlistItem = activity.cacheService.getItem(filename);

							// A record flagged as downloaded whose file is missing loses the flag.
							if (playlistItem.downloaded) {
								// Make sure the offline file exists. If it does not, reset the track state.
								boolean fileExists = cacheEnabled && (activity.cacheService != null) &&
										(playlistItem.fileName != null) &&
										(playlistItem.fileName.length() > 0) &&
										new File(activity.cacheService.getFilePath(playlistItem.fileName)).exists();
								if (!fileExists) {
									activity.cacheService.setDownloaded(filename, false);

									playlistChanged = true;
								}
							} else if (playlistItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Make sure that the offline file exists. Otherwise, reset the file state.
								boolean fileExists = cacheEnabled && (activity.cacheService != null) &&
										(playlistItem.fileName != null) &&
										(playlistItem.fileName.length() > 0) &&
										new File(activity.cacheService.getFilePath(playlistItem.fileName)).exists();
								// A DOWNLOADED state without the flag is settled from the file:
								// set the flag if it exists, otherwise reset to NONE; either way
								// the list changes.
								if (fileExists) {
									activity.cacheService.setDownloaded(filename, true);
								} else {
									// The file no longer exists. Reset the state.
									activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
								}

								playlistChanged = true;
							}

							CacheItem.CacheState state = playlistItem.state;
							// Queued items are queued again only if they can be downloaded and are
							// not live streams.
							if (downloadingEnabled && (state == CacheItem.CacheState.QUEUED)) {
								// Queue the track for download if it can be downloaded.
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.queueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) {
								// If the track is no longer playing, then its state must be set accordingly.
								if (!playingCurrentPlaylist || !isCurrentItem) {
									// A PLAYING or STREAMING record that is no longer the
									// service's current track is marked STOPPED.
									activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);

									playlistChanged = true;
								}
							}
						}

						// Step 2: If the track is currently playing, set its state.
						if (playingCurrentPlaylist && isCurrentItem) {
							// The current track's record gets STREAMING or PLAYING while playing
							// and PAUSED while paused; other states leave it unchanged.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(filename,
											CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(filename,
											CacheItem.CacheState.PLAYING);
								}

								playlistChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(filename,
										CacheItem.CacheState.PAUSED);

								playlistChanged = true;
							}
						}
					}
				} else {
					// Just synchronize the contents of the cache with the contents of the playlist.
					final int size = activity.playlist.size();
					// Without a service only the file checks run, so playback states stay as
					// recorded.
					for (int i = 0; i < size; i++) {
						if (isCancelled()) break;

						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						final String filename = item.uri;

						if (activity.cacheService.hasItem(filename)) {
							final CacheItem playlistItem = activity.cacheService.getItem(filename);

							if (playlistItem.downloaded) {
								// Make sure the offline file exists. If it does not, reset the track state.
								boolean fileExists = cacheEnabled && (activity.cacheService != null) &&
										(playlistItem.fileName != null) &&
										(playlistItem.fileName.length() > 0) &&
										new File(activity.cacheService.getFilePath(playlistItem.fileName)).exists();
								if (!fileExists) {
									activity.cacheService.setDownloaded(filename, false);

									playlistChanged = true;
								}
							} else if (playlistItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Make sure that the offline file exists. Otherwise, reset the file state.
								boolean fileExists = cacheEnabled && (activity.cacheService != null) &&
										(playlistItem.fileName != null) &&
										(playlistItem.fileName.length() > 0) &&
										new File(activity.cacheService.getFilePath(playlistItem.fileName)).exists();
								if (fileExists) {
									activity.cacheService.setDownloaded(filename, true);
								} else {
									// The file no longer exists. Reset the state.
									activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
								}

								playlistChanged = true;
							}
						}
					}
				}

				// true only when some record was changed, which decides the redraw.
				result = playlistChanged;
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.cacheService;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task skips the redraw even if records changed.
			if (isCancelled()) return;

			// Does the list need to update the track states?
			if (result && (activity.playlistView != null)) {
				// One full redraw covers every row whose state may have moved.
				final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Do not do anything.
		}
	}
}
