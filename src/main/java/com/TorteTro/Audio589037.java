/*
 * Shows one audio playlist, binds to a playback service and mirrors its state in on-screen
 * controls: play and pause buttons, previous and next, a seek bar, time labels, a title line, and
 * shuffle and repeat indicators. The playlist is either built directly from resource arrays or
 * passed through a playlist manager service, which loads, expands and saves a JSON file and
 * answers with local broadcasts that PlaylistManagerReceiver turns into the shared playlist field.
 * Commands reach the service as started intents, and its updates come back through
 * AudioServiceReceiver. onStart binds and registers the receivers, and onStop saves, unbinds and
 * unregisters them. A per-track context menu opens a track info dialog filled by background tasks,
 * sets ringtone, notification or alarm sounds after two permission steps, shares text, and drives
 * cache downloads. Shuffle and repeat modes are kept in shared preferences.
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
 * Acts as click listener for the transport buttons and as the adapter's row-tap and row-menu
 * callback, so all user input lands in this class; playlist and audioService are the two fields
 * most methods read, and either may be null at any time before the manager broadcast or the
 * service connection arrives.
 */
public class Audio589037 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * True while the track info dialog is meant to be up; showTrackInfo sets it, the dialog's OK
	 * and cancel clear it, and it is saved so that onCreate can pass a max age of 0 to the
	 * playlist load when the dialog is being restored.
	 */
	boolean showingTrackInfo;

	/**
	 * Content view of the track info dialog, inflated once in onCreateDialog; onPrepareDialog
	 * fills its rows and onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description area, reset to 0 for each new result and restored in
	 * onPrepareDialog after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * Track info values shown in the dialog; a null or empty value hides that row together with
	 * its heading and divider.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means the progress dialog owns a fetch, and it is
	 * saved as a parcelable so a recreated activity restarts the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch, cancelled with interruption when the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Uri of the last live stream whose metadata lookup failed; isNewBadHtml compares against it
	 * so that stream is not queried again and its info dialog opens at once with empty data. It is
	 * volatile because the task listener writes it.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the playlist goes through the manager service (load, expand, save) rather than being
	 * built straight from arrays; onRestart and onStop act only when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service exist; refreshPlaylistView
	 * and onServiceConnected consume it, and onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, which marks a
	 * configuration change; error toasts from info fetches are held back while it is set.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action from the options menu, or null when the menu has not been built or the
	 * refresh item was removed; the spinner methods expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
	 * replay it; it is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private boolean cacheServiceBound;
	private AudioCacheApi cacheApi;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Together with pendingRequestTrack, holds a set-sound request while permission dialogs and
	 * the system settings screen are open; -1 in either means nothing is pending, and every exit
	 * path puts both back to -1.
	 */
	private int pendingRequestCode;
	private int pendingRequestTrack;
	/**
	 * Last text put into the title line, kept even when the view is missing; several handlers
	 * compare it with the no_track string to decide whether to overwrite the title, and it is
	 * saved across recreation.
	 */
	private String statusText;
	private PlayerType playerType;
	/**
	 * One Toast reused by showToast, so quick repeated shuffle or repeat taps replace the text
	 * instead of queueing new toasts.
	 */
	private Toast toast;
	/**
	 * accentColor tints the transport buttons and time labels, and iconColor tints the shuffle and
	 * repeat indicators; both start at the same constant and are recomputed by applyThemeColors.
	 */
	private int accentColor;
	private int iconColor;
	/**
	 * serviceBound is set in onServiceConnected; serviceBindRequested is set as soon as
	 * bindService is called, so onStart does not bind a second time while the connection is
	 * pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareActionEnabled;
	private boolean blinkState;
	/**
	 * Created in the constructor, so it posts to the thread that constructed the activity; dialog
	 * changes from task callbacks go through it.
	 */
	private final Handler handler;
	private AudioService audioService;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once by
	 * refreshPlaylistView or onServiceConnected and then reset to -1.
	 */
	private int autoPlayTrack;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Toggles the current-time label while playback is paused; started on Paused states and
	 * stopped by hideTrackTitleBlink.
	 */
	private BlinkTimer blinkTask;

	/**
	 * Seek bar ticker; it reposts itself on the seek bar every 1000 ms only while the service
	 * reports playing, so a pause or stop ends the loop after one more tick.
	 */
	private Runnable progressUpdater;

	/**
	 * Sets the -1 sentinels, default colors and menu flags, and builds the two runnables, which
	 * read fields at run time rather than capturing them.
	 */
	public Audio589037() {
		serviceBound = false;
		serviceBindRequested = false;
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
		// Replaced by the stored player type in onStart.
		playerType = PlayerType.STREAM;
		toast = null;
		accentColor = 0xdfffffff;
		iconColor = 0xdfffffff;
		ringtoneMenuEnabled = true;
		notificationMenuEnabled = true;
		alarmMenuEnabled = true;
		shareMenuEnabled = true;
		shareActionEnabled = true;
		blinkState = false;
		handler = new Handler();
		lastRotation = -1;
		autoPlayTrack = -1;

		// toggles the visibility of the current time while playback is paused
		blinkTask = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// Does nothing until setCurrentTime or updateSeekBar has looked up the label.
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkState ? View.VISIBLE
							: View.INVISIBLE);
					// Flipped after each tick, so consecutive ticks alternately show and hide the
					// label.
					blinkState = !blinkState;
				}
			}
		});

		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// Stops silently once onStop has cleared the seek bar or the service reference is
				// gone.
				if (audioService != null && seekBar != null) {
					int position = audioService.getCurrentPosition();

					// getCurrentPosition returns -1 when there is no position; the label then
					// falls back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Rescheduling only while playing is what keeps the loop from running after a
					// pause; updateSeekBar restarts it.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};
	}

	/**
	 * Lowercases the constant prefix and appends a suffix, giving audio_event.
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds share text for an item: the title, then whichever of artist, album and year are
	 * non-empty in parentheses, comma-separated in that order. For title Song, artist Band and
	 * album Live this gives Song (Band, Live). A remote item then gets a space and its uri
	 * appended. With no title the uri alone is used, and an empty string if there is none. The
	 * result is finally passed through the listening_to format string, including when the item is
	 * null.
	 */
	private String describeItem(final AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean validArtist = artist != null && artist.length() > 0;
				final boolean validAlbum = album != null && album.length() > 0;
				final boolean validYear = year != null && year.length() > 0;
				if (validArtist || validAlbum || validYear) {
					title = title + " (";
					if (validArtist) {
						title += artist;
						if (validAlbum) {
							title += ", " + album;
						}
						if (validYear) {
							title += ", " + year;
						}
					} else if (validAlbum) {
						title += album;
						if (validYear) {
							title += ", " + year;
						}
					} else if (validYear) {
						title += year;
					}
					title += ")";
				}
				// The title is non-empty at this point, so remote items always get a space before
				// the uri.
				result = item.isRemote()
						? (title.length() > 0 ? title + " " : title) + item.uri
						: title;
			} else {
				// Without a title the uri is the whole description.
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					result = item.uri;
				}
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Maps the three RingtoneManager type constants to user-facing labels for toasts; any other
	 * value throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION
	 * or TYPE_ALARM.
	 */
	private String getSoundTypeName(final int type) {
		String result;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			result = getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			result = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			result = getString(R.string.alarm_sound);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return result;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing the caller's max age in
	 * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter makes the receiver call expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMilliseconds) {
		final Intent intent = new Intent(
				"com.TorteTro.Audio589037.PlaylistManager.action.LOAD", null, this,
				Audio589037_PlaylistManager.class);
		intent.putExtra(
				"com.TorteTro.PlaylistManager.extra.FILENAME",
				"Audio589037_playlist.json");
		intent.putExtra(
				"com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * From API 23 (Marshmallow) changing system sounds needs the write-settings grant checked with
	 * Settings.System.canWrite; earlier versions grant it with the install, so the method returns
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Both buttons share one click listener, which must switch on the button id; the cancel
	 * listener covers back presses and outside taps, which reach neither button.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
				this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Storage counts as usable only in the MEDIA_MOUNTED state; read-only or removed media fail
	 * the check.
	 */
	private static boolean isExternalStorageMounted() {
		boolean result = false;
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			result = true;
		}
		return result;
	}

	/**
	 * First permission step for setting a sound: stores the request, explains it, and on OK opens
	 * the system write-settings screen for this package with REQUEST_WRITE_SETTINGS, so
	 * onActivityResult can resume with the stored request; Cancel, any other button and dismissal
	 * clear the stored request.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRequestTrack = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							final Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package URI makes the settings screen open directly on this
							// app's entry.
							intent.setData(Uri.parse("package:com.TorteTro"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRequestCode = -1;
							pendingRequestTrack = -1;
							break;
						}
						default: {
							pendingRequestCode = -1;
							pendingRequestTrack = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
					}
				});
	}

	/**
	 * Null or empty text is ignored; otherwise the single shared toast is created lazily, given
	 * the new text and shown again.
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
	 * Second permission step: setting a sound copies a file to external storage, so
	 * WRITE_EXTERNAL_STORAGE is needed. When it is already granted the sound is set at once and
	 * the pending request cleared. Otherwise the system request is made directly, or after a
	 * rationale dialog when the platform asks for one, with the REQUEST_* value as request code;
	 * onRequestPermissionsResult maps that code back to the sound type and reads the track from
	 * pendingRequestTrack.
	 */
	private void setSoundWithPermission(final int requestId, final int index) {
		pendingRequestCode = requestId;
		pendingRequestTrack = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat
											.requestPermissions(
													Audio589037.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: {
									pendingRequestCode = -1;
									pendingRequestTrack = -1;
									break;
								}
								default: {
									pendingRequestCode = -1;
									pendingRequestTrack = -1;
									break;
								}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestId);
			}
		} else {
			// Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code
			// just clears the pending request.
			switch (requestId) {
			case REQUEST_RINGTONE: {
				setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_NOTIFICATION: {
				setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_ALARM: {
				setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRequestTrack = -1;
		}
	}

	/**
	 * Checks in order: storage mounted, a playlist present, the index valid with an item, and the
	 * item not a live stream, each failure giving its own long toast. The ringtone type also needs
	 * hasNoGsmPhone to return true; notification and alarm types skip that check. On success
	 * SetRingtoneService receives the item, the playlist's folder and the type, and reports back
	 * through SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(final int itemIndex, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// An out-of-range index gives a null item and the could-not-get-selected-item
				// toast.
				final AudioItem item = playlist
						.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
										this,
										getString(
												R.string.unable_to_set_live_stream,
												getSoundTypeName(type)),
										Toast.LENGTH_LONG).show();
					} else {
						// hasNoGsmPhone returns true when the telephony manager is missing or
						// reports any phone type other than PHONE_TYPE_NONE.
						if (Audio589037.this.hasNoGsmPhone() || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.TorteTro.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.TorteTro.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.TorteTro.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
							this,
							getString(R.string.unable_to_set_no_external_storage,
									getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called by a metadata task listener with the fetched info; it forgets the task and pending
	 * item at once, then posts the dialog work to the handler so the progress dialog is removed
	 * and the info dialog shown through the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed, so the next request
					// builds a fresh one.
					removeDialog(DIALOG_GET_TRACK_INFO);
					String shoutcastDescription;
					// For live streams the tags are always empty info, so artist, album and year
					// come out blank; for files null info also becomes empty info.
					final TrackInfo2 tags = (trackInfo != null && !item.type.isLiveStream())
							? trackInfo : TrackInfo2.empty();
					// Live stream info is compared by reference with TrackInfo2.empty(); the info
					// passed for a stream that already failed takes the else branch.
					if (item.type.isLiveStream() && trackInfo != null
							&& trackInfo != TrackInfo2.empty()) {
						final String newLine = System.getProperty("line.separator");
						// For item title Radio and song title Tune the title becomes Radio, two
						// platform line separators, then Tune; with an empty song title the item
						// title stays alone.
						trackInfoTitle = trackInfo.getSongTitle().length() > 0
								? item.title + newLine + newLine + trackInfo.getSongTitle()
								: item.title;
						shoutcastDescription = getString(
										trackInfo.status != 0
												? R.string.metadata_status_online
												: R.string.metadata_status_offline)
								+ newLine
								+ getString(
										R.string.metadata_current_listeners,
										trackInfo.currentListeners,
										trackInfo.uniqueListeners)
								+ newLine
								+ getString(
										R.string.metadata_peak_listeners,
										trackInfo.peakListeners)
								+ newLine
								+ getString(
										R.string.metadata_max_listeners,
										trackInfo.maxListeners)
								+ newLine
								+ getString(
										R.string.metadata_bitrate,
										trackInfo.bitrate);
					} else {
						// A file's own title, if it has one, replaces the item title.
						trackInfoTitle = tags.getSongTitle().length() > 0
								? tags.getSongTitle()
								: item.title;
						shoutcastDescription = "";
					}

					trackInfoShoutcast = shoutcastDescription;
					// Artist, album and year come from a file's metadata; for a live stream they
					// are blanked, so onPrepareDialog hides those rows.
					trackInfoArtist = tags.artist;
					trackInfoAlbum = tags.album;
					trackInfoYear = tags.year;
					trackInfoDescription = item.description;
					// A new result always opens at the top of the description.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and any
	 * other mode restore the shuffle drawable with the icon color, the latter returning early
	 * after tinting.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int colorValue;
			switch (shuffleMode) {
			case SEQUENTIAL: {
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorValue = iconColor;
				break;
			}
			case SHUFFLE: {
				colorValue = accentColor;
				break;
			}
			default: {
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			}
			shuffleButton.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reads the stored enum name, defaulting to OFF when nothing is stored; Enum.valueOf throws
	 * IllegalArgumentException for a stored string that is not a RepeatMode name. It returns null
	 * only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	/**
	 * A named preferences file, unlike the per-activity getPreferences file used for the list
	 * position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.TorteTro.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins; the playlist, then the service, then OFF are used only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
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
	 * Pushes the mode to the service and the local playlist, updates the indicator, then stores
	 * the name with commit, which writes synchronously so the next getRepeatMode reads the new
	 * value; a non-empty message is toasted.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
			final String toastMessage) {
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
				editor.putString(REPEAT_MODE_PREFERENCE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Mirrors loadSavedRepeatMode for shuffle, defaulting to SEQUENTIAL; an unknown stored name
	 * throws from valueOf.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString(SHUFFLE_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	/**
	 * Same fallback order as getRepeatMode, ending at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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
	 * Switching to SHUFFLE reorders the local playlist; the service's playlist, when it has one,
	 * is reshuffled only when there is no local playlist or its order differs from the local one
	 * by hasSameOrder, so a shared instance is not shuffled twice. The indicator, preference and
	 * toast then follow as in setRepeatMode.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null) {
					audioServicePlaylist.shuffle();
				} else {
					if (!audioServicePlaylist.hasSameOrder(playlist)) {
						audioServicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_PREFERENCE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Scrolls the list to the stored first-visible row, or to row 0 when nothing was stored.
	 */
	private void loadListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (-1), plus the
	 * playlist's player state name and current index when a playlist exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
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
	 * OFF shows the repeat icon in the icon color; ONE_TRACK shows the repeat-one icon in the
	 * accent color; ALL_TRACKS shows the repeat icon and ends tinted with the accent color by the
	 * final SRC_IN filter; any other value restores the repeat icon in the icon color and returns
	 * early.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int colorStateList;
			switch (repeatMode) {
			case OFF: {
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorStateList = iconColor;
				break;
			}
			case ONE_TRACK: {
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorStateList = accentColor;
				break;
			}
			case ALL_TRACKS: {
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorStateList = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				repeatButton.setColorFilter(colorStateList);
				colorStateList = accentColor;
				break;
			}
			default: {
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			}
			repeatButton.setColorFilter(colorStateList, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Returns true when no telephony manager is available or when its phone type is anything other
	 * than PHONE_TYPE_NONE.
	 */
	private boolean hasNoGsmPhone() {
		boolean result = false;
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}
		return result;
	}

	/**
	 * The flag counts only while the service holds this screen's playlist; then exactly one of
	 * play and pause is visible, the pause button meaning playing. Both buttons are looked up
	 * lazily and skipped when absent.
	 */
	private void updatePlayPauseButtons(final boolean bool) {
		boolean isPlayingCurrentPlaylist = bool && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with both the service and a playlist present and isSamePlaylist matching the
	 * service's playlist; it does not check whether anything is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True for a non-null uri that differs from the last failed one, including when nothing has
	 * failed yet.
	 */
	private boolean isNewBadHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Needs the cache service reference, a non-empty cached name, and a file existing at the path
	 * the service resolves for that name.
	 */
	private boolean isCachedFileAvailable(final String cachedFile) {
		return audioCacheService != null && cachedFile != null && cachedFile.length() > 0
				&& new File(audioCacheService.getFilePath(cachedFile)).exists();
	}

	/**
	 * statusText is recorded even when the view is missing, so the title survives into
	 * onSaveInstanceState and is applied once the view is found.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Indeterminate progress dialog for DIALOG_GET_TRACK_INFO; cancelling it stops the running
	 * task with interruption, forgets the pending item and removes the dialog, and does nothing
	 * when no task is running.
	 */
	private Dialog createGetTrackInfoDialog() {
		Dialog dialog = null;
		ProgressDialog progress = new ProgressDialog(this);
		dialog = progress;
		progress.setMessage(getString(R.string.getting_track_info));
		progress.setIndeterminate(true);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				if (metadataTask != null) {
					metadataTask.cancel(true);
					metadataTask = null;
					pendingItem = null;
					removeDialog(DIALOG_GET_TRACK_INFO);
				}
			}
		});
		return dialog;
	}

	/**
	 * Makes the track current locally, hands the whole playlist to the service, resets its start
	 * position and auto-resume, and sends the play intent with the track index. Nothing happens
	 * when the adapter has no item at that index or there is no service reference. Clearing
	 * trackTitleView makes the next updateSeekBar take the title from the service.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// recyclerView is set in onCreate and is assumed non-null here.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null
				? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.TorteTro.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			// If the reference exists but the binding was dropped, it binds again, and
			// onServiceConnected refreshes the seek bar; otherwise the seek bar is refreshed at
			// once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Looks up the seek bar again on each call because onStop clears it. When the service holds
	 * this playlist, the bar is enabled, its max is the track duration, and the progress, labels
	 * and play or pause buttons follow the service, with the ticker started while playing; the
	 * title is replaced only when the title view was reset, no status exists, or it shows
	 * no_track. Otherwise the controls are reset to 0:00 and no_track, blinking stops and the list
	 * is redrawn.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean hasTrackSelected = false;
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					hasTrackSelected = true;
				}
			}
			if (hasTrackSelected) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null
							|| statusText
							.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					final String currentTimeString;
					// Positions and durations of -1 mean unknown and show as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						currentTimeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTimeString = "0:00";
					}
					setCurrentTime(currentTimeString);
					position = audioService.getDuration();
					final String totalTimeString;
					if (position != -1) {
						totalTimeString = TimeFormatter.format(position);
					} else {
						totalTimeString = "0:00";
					}
					setTotalTime(totalTimeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service holds this playlist; the label
				// follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int position, final boolean fromTouch) {
						if (fromTouch && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(position);
							}
							final String currentTimeString = TimeFormatter.format(position);
							setCurrentTime(currentTimeString);
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				hideTrackTitleBlink();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first call and later swaps the playlist into it, then restores the
	 * list position. An AutoPlayTrack index takes priority over autoPlayPending. The guard reads
	 * as stopped, or paused while holding another playlist, because && binds tighter than ||, so
	 * playback of this playlist already under way is not restarted. The auto-play requests survive
	 * while the playlist or service is missing, so onServiceConnected can consume them.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
		} else {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589037));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			loadListPosition();
			if (playlist == null || audioService == null) {
			} else {
				boolean alreadyPlayingThisPlaylist;
				if (autoPlayTrack >= 0) {
					alreadyPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !alreadyPlayingThisPlaylist) {
						playTrack(autoPlayTrack);
					}
					// The launch index is tried only once, even when the guard skipped playback.
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					alreadyPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !alreadyPlayingThisPlaylist) {
						playTrack(0);
					}
				} else {
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The playlist template is handed to the manager through the static setLoadedPlaylist before the
	 * service starts. The spinner shown here is hidden by the EXPANDED broadcast or by an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.TorteTro.Audio589037.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio589037_PlaylistManager.class);
		// The template carries the fixed playlist id, automatic load mode, the current shuffle and
		// repeat modes and this class's name; the manager fills it from the four resource arrays
		// and, with SAVE_AFTER_EXPANDING, writes the result to the same JSON file loadPlaylist
		// reads.
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio589037/playlist_42";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio589037_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589037_track_files);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589037_track_titles);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589037_track_descriptions);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589037_track_types);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio589037_playlist.json");
		intent.putExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * The manager reads the playlist from its static slot, so it is set before the SAVE intent
	 * starts; the PLAYLIST_SAVED reply changes nothing on screen.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.TorteTro.Audio589037.PlaylistManager.action.SAVE", null, this, Audio589037_PlaylistManager.class);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio589037_playlist.json");
		Audio589037_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A swatch of -1 means none is known yet: the accent then comes from the toolbar theme's
	 * primary color when that attribute resolves, otherwise the previous accent stays. The icon
	 * color is the theme's secondary color with the accent passed as fallback, or the accent
	 * itself without a toolbar theme. The transport buttons, title and time labels take the
	 * accent; shuffle and repeat take the icon color.
	 */
	private void applyThemeColors(final int primarySwatchColor) {
		int themeResId;
		if (primarySwatchColor == -1) {
			themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			accentColor = primarySwatchColor;
		}

		iconColor = accentColor;
		themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
		}

		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}

		final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}

		final ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	/**
	 * Stops the paused-state blinking of the current-time label and leaves it visible, so a state
	 * change during a hidden phase does not keep the time hidden; it does nothing before the label
	 * is looked up.
	 */
	private void hideTrackTitleBlink() {
		if (blinkTask != null) {
			if (currentTimeView != null) {
				blinkTask.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// brings the playlist held by the audio service in line with a newly loaded playlist
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// The activity's previous playlist is still in the playlist field here, so
		// matches(playlist) compares the service's playlist against it. When they do not match,
		// the service playlist is replaced only if isSamePlaylist says it is the same playlist as
		// newPlaylist; any other playlist the service holds is left alone.
		if (audioService != null && newPlaylist != null) {
			final Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.logState();
				// When the service playlist equals the activity's previous playlist, the current
				// index is left alone and only the player state is copied.
				if (!audioServicePlaylist.isEqualTo(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept while its item is still the item being
					// played; otherwise the playing item is looked up in the new playlist by
					// indexOf, then by uri. For example, if the playing item sits at index 5 of
					// the new list, the new playlist's current index becomes 5; when neither
					// lookup finds it, the index stays -1 and the new playlist's current index is
					// left unchanged.
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					if ((trackIndex == -1)
							|| !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								// if that failed, try by file
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes the service's player state whenever the service had a
				// playlist.
				newPlaylist.playerState = audioService.getState();
			}
			// Unless the early return fired, the service now holds the new playlist and will start
			// from position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/** ContextMenuListener interface */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex) {
		// Each entry uses the track index as item id and the action as group id, which
		// onContextItemSelected decodes; an invalid index leaves the menu empty, and a valid index
		// with a null item gets the generic header and no track info entry.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_SHOW_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {
				// The ringtone entry needs the same hasNoGsmPhone result that setRingtoneFromItem
				// checks later.
				if (hasNoGsmPhone()) {
					menu.add(MENU_GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/** TrackClickListener interface */
	@Override
	public final void onTrackClick(final int position) {
		// Negative adapter positions are ignored; otherwise the track starts and a play event is
		// logged.
		if (position < 0) {
		} else {
			playTrack(position);
			final String eventName = buildEventName();
			final String activityTitle = getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio589037");
		}
	}

	/**
	 * Applies playlist manager replies. LOADED and EXPANDED both adopt the manager's static
	 * playlist with the stored shuffle and repeat modes, sync it into the service, refresh the
	 * list and indicators, and point the service at it when the service held the old playlist or
	 * none; LOADED also saves it, refreshes the seek bar and resumes blinking when paused, while
	 * EXPANDED hides the spinner. NOT_LOADED starts an expansion, and ERROR hides the spinner only
	 * for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String intentAction = intent.getAction();
			if ("com.TorteTro.Audio589037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Computed before the playlist field is replaced, because it compares the
				// service's playlist with the old one.
				boolean servicePlaylistMatchesThisOne = false;
				if (audioService != null) {
					final Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null) {
						if (!audioServicePlaylist.isSamePlaylist(playlist)) {
						} else {
							servicePlaylistMatchesThisOne = true;
						}
					} else {
						servicePlaylistMatchesThisOne = true;
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist audioPlaylist = Audio589037_PlaylistManager
						.getLoadedPlaylist();
				// A null loaded playlist leaves everything unchanged.
				if (audioPlaylist != null) {
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (servicePlaylistMatchesThisOne) {
						// The flag is only set when audioService is non-null, so the dereference
						// is guarded.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.TorteTro.Audio589037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				expandPlaylist();
			} else if ("com.TorteTro.Audio589037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean servicePlaylistMatchesThisOne = false;
				if (audioService != null) {
					final Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null) {
						if (!audioServicePlaylist.isSamePlaylist(playlist)) {
						} else {
							servicePlaylistMatchesThisOne = true;
						}
					} else {
						servicePlaylistMatchesThisOne = true;
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist audioPlaylist = Audio589037_PlaylistManager
						.getLoadedPlaylist();
				if (audioPlaylist != null) {
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (servicePlaylistMatchesThisOne) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshSpinner();
			} else if ("com.TorteTro.Audio589037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.TorteTro.Audio589037.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String playlistStatusText = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.STATUS");
				if (playlistStatusText != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
					switch (playlistStatus) {
					case ERROR_EXPANDING: {
						hideRefreshSpinner();
						break;
					}
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.TorteTro.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Ignores every broadcast while the service holds another playlist. A state change updates
	 * buttons, progress, title and blinking for Playing, Paused, Preparing and Stopped, then
	 * redraws the list; a position change moves the bar and label; a now-playing text change
	 * updates the title; an error message replaces the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String intentAction;
			intentAction = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
			} else if ("com.TorteTro.broadcast.STATE_CHANGED".equals(intentAction)) {
				final String playerStateName = intent.getStringExtra("com.TorteTro.extra.STATE");
				final int playerTypeValue = intent.getIntExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or not a PlayerState name.
				final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);
				switch (playerState) {
				case Playing: {
					updateSeekBar();
					updatePlayPauseButtons(true);
					hideTrackTitleBlink();
					break;
				}
				case Paused: {
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				}
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Preparing shows the pause button, counting as playing.
					updatePlayPauseButtons(true);
					hideTrackTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				}
				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					hideTrackTitleBlink();
					// After a stop the title is cleared, unless it is empty or already shows
					// no_track.
					if (statusText == null
							|| statusText
							.equals(getString(R.string.no_track))) {
					} else {
						setTrackTitle("");
					}
					break;
				}
				default: {
					break;
				}
				}
				// Redrawn for every state change so the rows reflect the new state.
				final RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.TorteTro.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					final String currentTimeString = TimeFormatter.format(position);
					setCurrentTime(currentTimeString);
				}
			} else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String text = intent.getStringExtra("com.TorteTro.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; non-empty text is replaced by an empty title only
				// when the service is stopped and the current title is set and not no_track, so a
				// stopped player does not bring back the old track name.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService == null
						|| audioService.getState() != AudioService.PlayerState.Stopped
						|| statusText == null
						|| statusText
						.equals(getString(R.string.no_track))) {
				} else {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.TorteTro.broadcast.ERROR".equals(intentAction)) {
				String errorMessage = intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Reconciles the cache service's records with this playlist in the background and returns
	 * whether any record changed; onPostExecute then redraws the list unless the task was
	 * cancelled. The activity field must be set before execute. Per item, a downloaded flag is
	 * cleared unless connected with the file present, and a DOWNLOADED state without the flag is
	 * either confirmed or reset to NONE. With a service, queued remote non-live items start
	 * downloading, playing or streaming marks on other items become STOPPED, and the item being
	 * played gets STREAMING, PLAYING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio589037 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist currentPlaylist = activity.playlist;
			boolean dirty = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				final boolean networkConnected = NetworkState.isConnected();
				// Downloads are enabled by the same connectivity check as networkConnected.
				final boolean cacheDownloadEnabled = NetworkState.isConnected();
				if (activity.audioService != null) {
					final boolean ourPlaylistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, items are compared with AudioItem.empty()
					// and none counts as playing.
					final AudioItem playingItem = ourPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					// The loop checks isCancelled before each item, so onStop's cancel ends it
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String filename = item.uri;
							final boolean playing = item.isSameTrack(playingItem);
							if (activity.audioCacheService.hasItem(filename)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(filename);
								if (cacheItem.downloaded) {
									// A downloaded record is kept only while connected with the
									// file on disk; going offline clears the flag even when the
									// file exists.
									if (!(networkConnected && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(filename, false);
										dirty = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (networkConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(filename, true);
									} else {
										activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only while connected, and only for
								// remote, non-live items.
								if (cacheDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!ourPlaylistIsPlaying || !playing)) {
									activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
							if (ourPlaylistIsPlaying && playing) {
								final AudioCacheService cacheService;
								final CacheItem.CacheState cacheState;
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
										// An item that is neither playing nor paused keeps its
										// record state.
										continue;
									}
									cacheService = activity.audioCacheService;
									cacheState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setStatus(filename, cacheState);
								dirty = true;
							}
						}
					}
				} else {
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String filename = item.uri;
							if (activity.audioCacheService.hasItem(filename)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(filename);
								if (cacheItem.downloaded) {
									if (networkConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
										// The service-less pass applies only the downloaded-flag
										// reconciliation and skips queue and playback states.
										continue;
									}
									activity.audioCacheService.setDownloaded(filename, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (networkConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(filename, true);
									} else {
										activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
									}
								}
								dirty = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.audioCacheService;
			}
			return dirty;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// doInBackground returns a boolean on every path, so the cast does not fail.
			final boolean dirty = (Boolean) result;
			if (!isCancelled()) {
				if (dirty) {
					if (activity.recyclerView != null) {
						final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * On connect, takes the service from the binder, marks it bound, refreshes the seek bar and
	 * resumes blinking if paused. An empty or missing service playlist receives this playlist; a
	 * matching one replaces the local field so both sides share one instance. Pending auto-play
	 * requests are then consumed, and the indicators are refreshed from the stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}
			if (playlist == null) {
			} else if (audioService == null) {
			} else {
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					if (!playlist.isSamePlaylist(audioServicePlaylist)) {
					} else {
						// Sharing the service's instance means index and state changes the service
						// makes show up in this list without copying.
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter audioPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (audioPlaylistAdapter != null) {
							audioPlaylistAdapter.setPlaylist(playlist);
						}
					}
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			// Only the flag is cleared; the stale service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = true;
		// onCreateTrackContextMenu stores the track index as the item id; -1 marks items it did
		// not create, which go to the superclass.
		final int selectedTrackIndex = item.getItemId();
		if (selectedTrackIndex == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			final int menuGroup = item.getGroupId();
			switch (menuGroup) {
			case MENU_GROUP_SHOW_TRACK_INFO: {
				if (this.playlist != null) {
					final AudioItem trackInfoItem = this.playlist.getItem(selectedTrackIndex);
					if (trackInfoItem != null) {
						pendingItem = trackInfoItem;
						// The fetch itself starts in onPrepareDialog, which reads pendingItem.
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			}
			case MENU_GROUP_SET_RINGTONE: {
				if (ringtoneMenuEnabled) {
					// Setting a sound takes two steps: the write-settings grant first, then
					// storage permission; requestWriteSettingsPermission returns here through
					// onActivityResult.
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_RINGTONE, selectedTrackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE,
								selectedTrackIndex);
					}
				}
				break;
			}
			case MENU_GROUP_SET_NOTIFICATION: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_NOTIFICATION, selectedTrackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION,
								selectedTrackIndex);
					}
				}
				break;
			}
			case MENU_GROUP_SET_ALARM: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_ALARM, selectedTrackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM,
								selectedTrackIndex);
					}
				}
				break;
			}
			case MENU_GROUP_SHARE: {
				if (shareMenuEnabled) {
					int errorCode = 0;
					Intent intent = null;
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(selectedTrackIndex);
						if (audioItem != null) {
							String textToShare = describeItem(audioItem);
							// describeItem wraps even an empty description in listening_to, so
							// this fallback to the app name covers only an empty formatted result.
							if (textToShare.length() == 0) {
								textToShare = getString(
										R.string.listening_to,
										AppInfo.getAppName(this, appNameId));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, textToShare);
						} else {
							errorCode = R.string.error_could_not_get_selected_item;
						}
					} else {
						errorCode = R.string.error_no_playlist;
					}
					if (errorCode != 0) {
						Toast.makeText(this, errorCode, Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case MENU_GROUP_PLAY_NOW: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(selectedTrackIndex);
					// Only remote, non-live items qualify, since a local or live item has nothing
					// to download first.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code per PendingIntent keeps each play intent distinct
						// instead of matching an earlier one.
						final int requestCode = IdGenerator.next();
						final Playlist playlist = this.playlist;
						final String title = audioItem.title;
						final Intent intent = new Intent("com.TorteTro.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.TorteTro.extra.TRACK_INDEX", selectedTrackIndex);
						intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intent.putExtra("com.TorteTro.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX", Audio589037_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.TorteTro.extra.TITLE", title);
						}
						// The service also gets a pending intent that reloads this playlist's JSON
						// file through the manager.
						final Intent playlistLoadIntent = Audio589037_PlaylistManager.createLoadIntent(this, "Audio589037_playlist.json");
						intent.putExtra("com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingIntent != null) {
							// A bound cache service starts the download with the play intent
							// attached; otherwise a DOWNLOAD intent carries AUTOPLAY and the same
							// pending intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								final Intent aIntent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								aIntent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
								aIntent.putExtra("com.TorteTro.extra.AUTOPLAY", true);
								aIntent.putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(aIntent);
							}
							final String eventName = buildEventName();
							final String activityTitle = getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio589037");
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Same eligibility as play-now, but the download has no autoplay; a bound cache
			// service queues it directly.
			case MENU_GROUP_GET_OFFLINE_FILE: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(selectedTrackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							final Intent intent = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.TorteTro.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.TorteTro.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case MENU_GROUP_CANCEL_OFFLINE_FILE: {
				if (this.playlist != null && audioCacheService != null) {
					final AudioItem audioItem = this.playlist.getItem(selectedTrackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case MENU_GROUP_PLAY_ITEM:
			case MENU_GROUP_PLAY_ITEM_ALTERNATE: {
				playTrack(selectedTrackIndex);
				final String eventName = buildEventName();
				final String activityTitle = getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio589037");
				break;
			}
			case MENU_GROUP_PAUSE_PLAYER: {
				if (audioService != null) {
					if (this.playlist != null) {
						// Acts only when the service holds this playlist and the selected row is
						// its current track.
						final boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex);
						if (isPlayingCurrentPlaylist) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			}
			case MENU_GROUP_STOP_PLAYER: {
				if (audioService != null) {
					if (this.playlist != null) {
						final boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex);
						if (isPlayingCurrentPlaylist) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			}
			// For the current track it rewinds the service to 0 and records a cached size of 0;
			// for any other row it records size 0 only when the cache service is bound. No stop
			// intent is sent here.
			case MENU_GROUP_STOP_AND_DELETE_FILE: {
				if (audioService != null) {
					if (this.playlist != null) {
						boolean notifyDataSetChanged = false;
						final boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex);
						if (isPlayingCurrentPlaylist) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setSize(playlist.getUri(selectedTrackIndex), 0);
							}
							notifyDataSetChanged = true;
						} else if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getUri(selectedTrackIndex), 0);
							notifyDataSetChanged = true;
						}
						if (!notifyDataSetChanged) {
						} else {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
			case MENU_GROUP_DELETE_OFFLINE_FILE: {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(selectedTrackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							final String filename = audioItem.uri;
							audioCacheService.deleteFromCache(filename);
						} else {
							// the cache service is not bound, so the delete request goes out as an intent
							final String filename = audioItem.uri;
							final Intent intent = new Intent("com.TorteTro.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.TorteTro.extra.FROM_URI",
									filename);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				handled = super.onContextItemSelected(item);
			}
		}
		return handled;
	}

	/**
	 * On connect, selects the cache named audio_cache.dat and calls mergeAndDelete with this
	 * screen's own cache file name; on disconnect it clears the flag and cacheApi.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio589037_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			cacheServiceBound = false;
			cacheApi = null;
		}
	};

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Back from the system write-settings screen: if the grant now holds and a request is
		// pending, it continues to the storage permission step; otherwise the request is dropped.
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS: {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
					setSoundWithPermission(pendingRequestCode, pendingRequestTrack);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
			break;
		}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_NOTIFICATION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_ALARM: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts its current index, or 0 without a
	 * playlist. Previous and next go to the service while it holds this playlist; otherwise they
	 * only move the local selection and redraw, or toast when there is no playlist. Shuffle
	 * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}

		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The current index may be -1 when nothing is selected; it is passed through as
				// is.
				intent.putExtra("com.TorteTro.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
				startService(intent);
				final String eventName = buildEventName();
				final String activityTitle = getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio589037");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
			} else {
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
			}
		} else if (id == R.id.indicator_repeat) {
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF: {
				final String message = getString(R.string.repeating_current_song);
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
				break;
			}
			case ONE_TRACK: {
				final String message = getString(R.string.repeating_all_songs);
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
				break;
			}
			case ALL_TRACKS: {
				final String message = getString(R.string.repeat_is_off);
				setRepeatMode(Playlist.RepeatMode.OFF, message);
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio589037_activity_title);

		final ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id it has in its own layout file.
			musicControlsViewStub.setInflatedId(View.NO_ID);
			if (musicControlsViewStub.inflate() == null) {
				musicControlsViewStub.setVisibility(View.GONE);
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Later code dereferences recyclerView without checks, so the layout must contain this
		// view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean showTrackInfo = false;
		// Restores the track info state, pending fetch, failed uri, title, spinner request and
		// refresh flags; a saved pendingItem counts as an info dialog to restore.
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean(TRACKINFO_SHOWING_KEY);
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString(LASTBADHTML_KEY);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(TRACKINFO_GETTING_KEY);
			if (pendingItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(STARTREFRESH_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEEDREFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			final boolean isNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is started; its
		// broadcast will deliver the playlist, and the spinner is shown if it is expanding.
		if (!Audio589037_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio589037_track_types, R.array.Audio589037_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is passed instead when the track info dialog is being restored.
				long maxAgeMilliseconds = 86400000; // one day in milliseconds
				if (showingTrackInfo || showTrackInfo) {
					maxAgeMilliseconds = 0;
				}
				loadPlaylist(maxAgeMilliseconds);
			} else {
				// Without expansion, the playlist is built synchronously from the four arrays with
				// the stored modes, so the list shows at once.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio589037/playlist_42";
				final Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
						R.array.Audio589037_track_files,
						R.array.Audio589037_track_titles,
						R.array.Audio589037_track_descriptions,
						R.array.Audio589037_track_types);
				tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// After a recreation the saved flags are kept; on a first start they are worked out
			// again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio589037_track_types, R.array.Audio589037_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio589037_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		// Use this to make it so hardware volume control always works
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 means no toolbar swatch yet; onToolbarSwatchReady repeats this with the real color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_GET_TRACK_INFO: {
			dialog = createGetTrackInfoDialog();
			break;
		}

		case DIALOG_TRACK_INFO: {
			final LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface arg0, final int arg1) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}

		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView;

				titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty title shows the track_has_no_title text instead.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null) descriptionView.setVisibility(View.GONE);
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out the text;
							// the offset is restored only when a description is shown.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem item = pendingItem;
			// Without a pending item, as after a cancelled fetch and recreation, the progress
			// dialog is removed through the handler instead of running.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			} else {
				if (item.type.isLiveStream()) {
					// A stream whose lookup failed before opens its info at once with empty data;
					// otherwise a lookup starts and a failure records the uri.
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public final void onTrackInfo(final TrackInfo2 trackInfo) {
								showTrackInfo(item, trackInfo);
							}

							public final void onTrackInfoNotAvailable(final Exception e) {
								lastBadHtml = item.uri;
							}
						};
						metadataTask = new TrackLoader(listener);
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public final void onTrackInfo(final TrackInfo2 info) {
							showTrackInfo(item, info);
						}

						public final void onTrackInfoNotAvailable(final Exception exception) {
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										if (!retainingInstance) {
											Toast.makeText(Audio589037.this,
													R.string.error_getting_track_info,
													Toast.LENGTH_LONG).show();
										}
									}
								});
							}
						}
					};
					// Asset files are opened through the asset manager and read from the file
					// descriptor; other items are read from their uri.
					if (item.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						metadataTask = assetInfoTask;
						try {
							String assetPath = item.uri;
							// The path is folder, slash, uri: folder music and uri a.mp3 give
							// music/a.mp3; a null or empty folder leaves the uri alone.
							String assetFolder = (playlist != null) ? playlist.folder : "Audio589037/playlist_42";
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetPath = assetFolder + "/" + assetPath;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException ioException) {
							ioException.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										if (!retainingInstance) {
											Toast.makeText(Audio589037.this, R.string.error_no_track_info_available, Toast.LENGTH_LONG).show();
										}
									}
								});
							}
						}
					} else {
						final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						metadataTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio589037_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		boolean result;
		if (shareActionEnabled) {
			final MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		result = super.onCreateOptionsMenu(menuInflater, menu, true);
		return result;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int primarySwatchColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(primarySwatchColor);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		final int id = item.getItemId();
		if (id == R.id.refresh) {
			// The position is saved first because the expansion replaces the playlist and
			// refreshPlaylistView restores the list position from preferences.
			saveListPosition();
			expandPlaylist();
			final String eventName = buildEventName();
			final String activityTitle = getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio589037");
			result = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if (id == R.id.share) {
			String textToShare = "";
			// Without a loaded track, the share text describes the playlist's current item, or
			// stays empty when there is none.
			if (audioService == null || !audioService.hasTrack()) {
				if (playlist == null || playlist.getCurrentIndex() == -1) {
				} else {
					final AudioItem playlistItem = playlist.getCurrentItem();
					textToShare = describeItem(playlistItem);
				}
			} else {
				// With a loaded track, the service's now-playing text is used unless it is empty
				// or no_track, and a remote item's uri is appended after a space.
				final String trackDescription = audioService.getNowPlayingText();
				if (trackDescription == null || trackDescription.length() <= 0) {
				} else {
					if (trackDescription.equals(getString(R.string.no_track))) {
					} else {
						textToShare = getString(R.string.listening_to, trackDescription);
					}
				}

				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem == null) {
				} else {
					if (!currentItem.isRemote()) {
					} else {
						if (textToShare.length() > 0) {
							textToShare += " ";
						}
						textToShare += currentItem.uri;
					}
				}
			}

			// An empty result falls back to the app name in the listening_to text, so some text is
			// always shared.
			if (textToShare.length() == 0) {
				textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, textToShare);
			startActivity(intent);
			result = true;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio589037_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMilliseconds = 86400000; // one day in milliseconds
				loadPlaylist(maxAgeMilliseconds);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStart() {
		super.onStart();
		// The stored player type is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent serviceIntent = new Intent("com.TorteTro.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.TorteTro.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.TorteTro.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.TorteTro.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.TorteTro.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.TorteTro.Audio589037.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.TorteTro.Audio589037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.TorteTro.Audio589037.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.TorteTro.Audio589037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.TorteTro.Audio589037.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateSeekBar();
	}

	@Override
	public void onPause() {
		// Saves the list position each time the screen loses focus, and ends the
		// configuration-change window opened by onRetainCustomNonConfigurationInstance.
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio589037_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(TRACKINFO_GETTING_KEY, pendingItem);
		}
		outState.putString(LASTBADHTML_KEY, lastBadHtml);
		outState.putBoolean(TRACKINFO_SHOWING_KEY, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACKINFO_SCROLLY_KEY, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACKINFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACKINFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACKINFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACKINFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACKINFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACKINFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(STARTREFRESH_KEY, progressWhenReady);
		outState.putBoolean(NEEDREFRESH_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress so error toasts from fetch callbacks are held
		// back until onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = submenu.findItem(shuffleModeItem);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItem = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK: {
					repeatModeItem = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					repeatModeItem = R.id.repeat_mode_all;
					break;
				}
				default:
					break;
				}
				menuItem = submenu.findItem(repeatModeItem);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * With the refresh item present its action view is expanded; otherwise progressWhenReady
	 * records the request so onCreateOptionsMenu can replay it.
	 */
	private void showRefreshSpinner() {
		boolean needProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needProgress = false;
		}
		progressWhenReady = needProgress;
	}

	/**
	 * Collapses the action view when present and cancels any recorded request.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private static boolean isFirstResume = true;
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	private int toolbarSwatchColor;
	/**
	 * -1 until onCreate resolves the app name id used in share fallbacks.
	 */
	int appNameId = -1;

	/**
	 * Preference keys in the named preferences file; the stored values are enum names.
	 */
	private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_PREFERENCE = "PLAYLIST_MODE";

	/**
	 * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Context menu group ids; each entry's item id is the track index, so the group alone selects
	 * the action.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY_NOW = 11;
	private static final int MENU_GROUP_GET_OFFLINE_FILE = 12;
	private static final int MENU_GROUP_CANCEL_OFFLINE_FILE = 13;
	private static final int MENU_GROUP_PLAY_ITEM = 14;
	private static final int MENU_GROUP_PLAY_ITEM_ALTERNATE = 15;
	private static final int MENU_GROUP_PAUSE_PLAYER = 16;
	private static final int MENU_GROUP_STOP_PLAYER = 17;
	private static final int MENU_GROUP_STOP_AND_DELETE_FILE = 18;
	private static final int MENU_GROUP_DELETE_OFFLINE_FILE = 19;
	/**
	 * Also used as the runtime permission request codes, which onRequestPermissionsResult maps
	 * back to sound types.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Activity result code for the return from the write-settings screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Keys for the saved instance state bundle.
	 */
	private static final String TRACKINFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACKINFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACKINFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACKINFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACKINFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACKINFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACKINFO_GETTING_KEY = "GettingTrackInfo";
	private static final String LASTBADHTML_KEY = "LastBad7Html";
	private static final String TRACKINFO_SCROLLY_KEY = "TrackInfoScrollY";
	private static final String TRACKINFO_SHOWING_KEY = "ShowingTrackInfo";

	private static final String STARTREFRESH_KEY = "StartProgressWhenActionReady";
	private static final String NEEDREFRESH_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
}
