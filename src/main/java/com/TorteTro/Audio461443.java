/*
 * Shows a list of audio tracks defined in resource arrays, plays them through a bound
 * AudioService, and offers per-track actions such as ringtone, share, track info and cache
 * downloads. onCreate either builds the playlist straight from the arrays or, for an expandable
 * playlist, asks the Audio461443_PlaylistManager service to load or expand it. That service's
 * answers come back as local broadcasts to PlaylistManagerReceiver, which installs the list, syncs
 * it with the audio service and refreshes the RecyclerView adapter. onStart binds the audio
 * service and registers the receivers, onStop unbinds and unregisters them, and the service
 * connection callback reconciles the local and service playlists and starts any requested
 * auto-play. Shuffle and repeat modes are kept in shared preferences and mirrored into both
 * playlists. The transport controls are updated from AudioServiceReceiver broadcasts and from a
 * once-a-second progress runnable.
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
 * Displays list of audio clips to play.
 */
public class Audio461443 extends AndromoActivity implements
   View.OnClickListener,
   PlaylistAdapter.TrackClickListener,
   PlaylistAdapter.ContextMenuListener {

   /**
    * Enabled flag.
    */
   private static boolean enabled = true;

   /**
    * Parent checker.
    */
   private static AndromoActivity.ParentChecker parentChecker
      = new AndromoActivity.ParentChecker();

   /**
    * onCreate looks up the music_controls stub, the transport buttons, the indicators and the
    * recycler by id in this layout. It uses recycler without a null check, so that id must exist
    * here.
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Uses the same string resource that onCreate passes to setToolbarTitle, so analytics and the
    * toolbar show the same title.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio461443_activity_title);
   }

   /**
    * The label matches the "Audio" category that every Analytics.logEvent call in this class
    * passes.
    */
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Returns false. Colours for this screen are applied by applyColorTheme and
    * onToolbarSwatchReady, which tint the controls and the music_controls background.
    */
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * The app label's string id, for the app name in share text; -1 until onCreate reads it.
    */
   int appNameId = -1;

   /**
    * Returns false: this screen lists the whole playlist rather than showing one item.
    */
   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Returns true. onCreate relies on a toolbar being present when it calls setToolbarTitle.
    */
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * The parent class names come from the string array resource activity_000_classes, so changing
    * the navigation parents means editing that array, not this method.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Delegates to the single static ParentChecker with the "material" key, so every instance of
    * this activity shares one checker.
    */
   @Override
   protected boolean isParentReachable() {
      return Audio461443.parentChecker.isReachable(this, "material");
   }

   /**
    * Pending request code.
    */
   private int pendingRequestCode = -1;

   /**
    * Pending track index.
    */
   private int pendingTrackIndex = -1;

   /**
    * The empty body means nothing runs when the platform reports that the user is leaving, and the
    * superclass version is not called either.
    */
   @Override
   protected void onUserLeaveHint() {
      // disabled
   }

   /**
    * Title blinker.
    */
   private BlinkTimer titleBlinker
      = new BlinkTimer(new Runnable() {
      // Each tick of the BlinkTimer flips the elapsed-time view between visible and invisible.
      // startTitleBlink runs it while paused, and stopTitleBlink forces the view visible again.
      // Example: blinkVisible starts false, so the first tick hides the time and sets the flag to
      // true; the second tick shows it and sets the flag back to false.
      @Override
      public void run() {
         // currentTimeView is only cached after setCurrentTime has run once. Until then a tick
         // does nothing and blinkVisible keeps its value.
         if (Audio461443.this.currentTimeView != null) {
            if (Audio461443.this.blinkVisible) {
               Audio461443.this.currentTimeView
                  .setVisibility(View.VISIBLE);
            } else {
               Audio461443.this.currentTimeView
                  .setVisibility(View.INVISIBLE);
            }
            // The flag is flipped after the visibility is applied, so it always holds the
            // visibility the next tick will set.
            Audio461443.this.blinkVisible
               = Audio461443.this.blinkVisible ? false : true;
         }
      }
   });

   /**
    * Set playlist mode.
    *
    * @param mode  Playlist mode.
    * @param toast Text for toast.
    */
   private void setPlaylistMode(
      final Playlist.ShuffleMode mode, final String toast) {
      // The local playlist is shuffled first, so the service playlist below can be compared
      // against the freshly shuffled order.
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }
      if (this.audioService != null) {
         Playlist svcPlaylist = this.audioService.getPlaylist();
         if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
               if (this.playlist != null) {
                  // The service list is reshuffled only when hasSameOrder reports that its order
                  // differs from the local list just shuffled. When no local playlist exists, the
                  // service list is shuffled unconditionally.
                  if (!svcPlaylist.hasSameOrder(this.playlist)) {
                     svcPlaylist.shuffle();
                  }
               } else {
                  svcPlaylist.shuffle();
               }
            }
         }
      }
      // The indicator is updated even when neither playlist exists, so the button shows the mode
      // that is about to be stored and will be applied when a playlist arrives.
      updateShuffleIndicator(mode);
      final SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // The mode is stored by enum name. loadPlaylistMode parses it back with valueOf, which
            // throws for a name that is not a current constant, so renaming a ShuffleMode constant
            // breaks values already stored.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      // A null or empty toast text shows nothing. The options-menu handlers pass null; the
      // indicator button passes a message.
      if (toast != null) {
         if (toast.length() > 0) {
            showToast(toast);
         }
      }
   }


   /**
    * Update play and pause buttons.
    *
    * @param showPause Show pause button instead of play button if true.
    */
   private void updatePlayPauseButtons(final boolean showPause) {
      // The pause button may only show while the service holds this activity's playlist. If the
      // service holds another list, play shows even when the caller asked for pause.
      boolean show = showPause;
      if (show) {
         if (!this.isCurrentPlaylistPlaying()) {
            show = false;
         }
      }
      // The buttons are looked up lazily and cached. Exactly one of play and pause ends up visible
      // and the other GONE, so both occupy the same slot in the layout.
      if (this.playButton == null) {
         this.playButton
            = (ImageButton) findViewById(R.id.play);
      }
      if (this.playButton != null) {
         if (show) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }
      if (this.pauseButton == null) {
         this.pauseButton
            = (ImageButton) findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         if (show) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Check whether track URL differs from the last one that failed.
    *
    * @param url Track URL.
    * @return True if track has changed.
    */
   private boolean isTrackChanged(final String url) {
      // Returns false for a null url and for the url recorded as failing last time. Example: with
      // lastBadHtml set to X, a request for X returns false and onPrepareDialog shows empty info
      // without fetching, while a request for Y returns true and starts a TrackLoader.
      return (url != null && !url.equals(this.lastBadHtml));
   }

   /**
    * Show track info.
    *
    * @param item Track item.
    * @param data Track data object.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 data) {
      // Clearing the task and item first means onSaveInstanceState no longer saves a pending
      // request, and a later progress-dialog cancel finds no task to cancel. The UI work is posted
      // to the handler so it runs on the thread that created the activity, whichever thread the
      // task listener calls from.
      this.trackInfoTask = null;
      this.trackInfoItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public void run() {
               // The progress dialog (id 3) is removed rather than dismissed, so the next
               // showDialog(3) creates a new one and runs onPrepareDialog again, which starts a
               // fresh fetch.
               Audio461443.this.removeDialog(3);
               String shoutcast;
               final TrackInfo2 tags
                  = (data != null && !item.type.isLiveStream()) ? data : TrackInfo2.empty();
               // Only the shared empty instance counts as missing; the comparison is by identity.
               // Only a live stream gets the status block.
               if (item.type.isLiveStream() && data != null && data != TrackInfo2.empty()) {
                  // For a live stream with a song title, the dialog title becomes the station
                  // title, a blank line, then the song title, joined with the platform line
                  // separator.
                  final String ls = System.getProperty("line.separator");
                  if (data.getSongTitle().length() > 0) {
                     Audio461443.this.trackInfoTitle
                        = item.title + ls + ls + data.getSongTitle();
                  } else {
                     Audio461443.this.trackInfoTitle = item.title;
                  }
                  // A nonzero status selects the online text. The remaining lines fill the
                  // listener counts (current with unique, peak, max) and the bitrate into their
                  // format strings, one per line.
                  shoutcast = Audio461443.this.getString(
                     (data.status != 0)
                        ? R.string.metadata_status_online
                        : R.string.metadata_status_offline) + ls
                     + Audio461443.this.getString(
                     R.string.metadata_current_listeners,
                     data.currentListeners, data.uniqueListeners) + ls
                     + Audio461443.this.getString(
                     R.string.metadata_peak_listeners,
                     data.peakListeners) + ls
                     + Audio461443.this.getString(
                     R.string.metadata_max_listeners,
                     data.maxListeners) + ls
                     + Audio461443.this.getString(
                     R.string.metadata_bitrate,
                     data.bitrate);
               } else {
                  // For files, and for a live stream with no data, the title comes from the tags
                  // when they carry one and otherwise from the playlist item. An empty shoutcast
                  // text makes onPrepareDialog hide that whole block.
                  Audio461443.this.trackInfoTitle = (tags.getSongTitle().length() > 0)
                     ? tags.getSongTitle() : item.title;
                  shoutcast = "";
               }
               Audio461443.this.trackInfoShoutcast = shoutcast;
               // Album, artist and year come from a file's metadata; for a live stream they are
               // empty, so onPrepareDialog hides those rows.
               Audio461443.this.trackInfoArtist = tags.artist;
               Audio461443.this.trackInfoAlbum = tags.album;
               Audio461443.this.trackInfoYear = tags.year;
               // The description always comes from the playlist item, never from fetched metadata.
               Audio461443.this.trackInfoDescription
                  = item.description;
               // A freshly fetched dialog always opens scrolled to the top. Only a restored
               // instance brings back a saved scroll offset.
               Audio461443.this.trackInfoScrollY = 0;
               // showingTrackInfo must be true before showDialog(2), because onPrepareDialog fills
               // the views only while it is set. The dialog's OK and cancel handlers clear it.
               Audio461443.this.showingTrackInfo = true;
               Audio461443.this.showDialog(2);
               Audio461443.this.isTrackChanged(item.uri);
            }
         });
      }
   }

   /**
    * Show confirm dialog.
    *
    * @param message    Message string.
    * @param listener   Click listener.
    * @param onCancel   Cancel listener.
    */
   private void showConfirmDialog(final String message,
                          final DialogInterface.OnClickListener listener,
                          final DialogInterface.OnCancelListener onCancel) {
      // Both buttons share one click listener, which tells them apart by the which argument.
      // Dismissing with back or an outside touch goes to the cancel listener instead, so callers
      // must clear their pending state in both places.
      final android.support.v7.app.AlertDialog.Builder builderA
         = new android.support.v7.app.AlertDialog.Builder(Audio461443.this);
      builderA.setMessage(message);
      builderA.setPositiveButton(android.R.string.ok, listener);
      builderA.setNegativeButton(android.R.string.cancel, listener);
      builderA.setOnCancelListener(onCancel);
      final android.support.v7.app.AlertDialog dialog = builderA.create();
      dialog.show();
   }

   /**
    * True if retaining configuration for activity restart.
    */
   private boolean retainingConfig = false;

   /**
    * Audio playback service.
    */
   private AudioService audioService = null;

   /**
    * Play button.
    */
   private ImageButton playButton = null;

   /**
    * Pause button.
    */
   private ImageButton pauseButton = null;

   /**
    * Recycler view.
    */
   protected RecyclerView recyclerView = null;

   /**
    * Layout manager.
    */
   protected LinearLayoutManager layoutManager = null;

   /**
    * Refresh menu item.
    */
   private MenuItem refreshMenuItem;

   /**
    * True if the refresh spinner should be shown once the menu is ready.
    */
   private boolean refreshInProgress;

   /**
    * Refresh needed.
    */
   private boolean refreshNeeded = false;

   /**
    * Service bound to an activity.
    */
   private boolean serviceBound = false;

   /**
    * Service binding in process.
    */
   private boolean serviceBinding = false;

   /**
    * Allow setting ringtone.
    */
   private boolean allowRingtone = true;

   /**
    * Allow setting notification sound.
    */
   private boolean allowNotificationSound = true;

   /**
    * Allow setting alarm sound.
    */
   private boolean allowAlarmSound = true;

   /**
    * Allow sharing track info.
    */
   private boolean allowShare = true;

   /**
    * Show share action.
    */
   private boolean showShareAction = true;

   /**
    * Audio service receiver.
    */
   private Audio461443.AudioServiceReceiver audioServiceReceiver = null;

   /**
    * Set ringtone service receiver.
    */
   private SetRingtoneReceiver setRingtoneReceiver;

   /**
    * Playlist manager receiver.
    */
   private PlaylistManagerReceiver playlistManagerReceiver;

   private String statusText;

   private final Handler handler = new Handler();

   private int lastRotation = -1;

   // -- Audio playback service connection --

   private ServiceConnection audioServiceConnection
      = new ServiceConnection() {
      @Override
      public void onServiceConnected(final ComponentName className,
                                     final IBinder service) {
         // The service object is taken from the binder's serviceRef. get() can yield null, which
         // is why every use below checks audioService again.
         Audio461443.this.audioService =
            (AudioService) ((ServiceBinder) service)
               .serviceRef.get();
         // The bound flag is set before updateSeekBar, so the controls refresh against the new
         // service. If the service holds a different playlist at this moment, updateSeekBar resets
         // them to "no track".
         Audio461443.this.serviceBound = true;
         Audio461443.this.updateSeekBar();
         if (Audio461443.this.audioService != null) {
            // When the service holds this playlist and is paused, the elapsed time starts
            // blinking, matching what the Paused broadcast would do.
            if (Audio461443.this.isCurrentPlaylistPlaying()) {
               final AudioService.PlayerState state
                  = Audio461443.this.audioService.getState();
               if (state == AudioService.PlayerState.Paused) {
                  Audio461443.this.startTitleBlink();
               }
            }
         }
         if (Audio461443.this.playlist != null) {
            if (Audio461443.this.audioService != null) {
               final Playlist svcPlaylist
                  = Audio461443.this.audioService.getPlaylist();
               // If the service has no playlist or an empty one, it takes over the local list with
               // a zero start position and auto-resume off, so nothing resumes from a stale
               // offset.
               if (svcPlaylist == null
                  || svcPlaylist.size() == 0) {
                  Audio461443.this.audioService
                     .setPlaylist(Audio461443.this.playlist);
                  Audio461443.this.audioService.startPosition = 0;
                  Audio461443.this.audioService.setAutoResume(false);
               } else {
                  // If the service already holds the same playlist, the activity adopts the
                  // service's instance so the current index and player state shown in the rows
                  // match what is really playing, and the adapter is switched to it too.
                  if (Audio461443.this.playlist.isSamePlaylist(svcPlaylist)) {
                     Audio461443.this.playlist = svcPlaylist;
                     Audio461443.this.audioService.startPosition = 0;
                     Audio461443.this.audioService.setAutoResume(false);
                     final PlaylistAdapter adapter
                        = (PlaylistAdapter) Audio461443.this
                        .recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                     }
                  }
               }
               // An AutoPlayTrack index from the launching intent wins over a pending playlist
               // load. Both are reset so auto-play happens once. playTrack hands the local
               // playlist to the service itself, so this also takes over a service that held a
               // different list.
               if (Audio461443.this.autoPlayTrack >= 0) {
                  Audio461443.this.playTrack(Audio461443.this.autoPlayTrack);
                  Audio461443.this.autoPlayTrack = -1;
                  Audio461443.this.pendingPlaylistLoad = false;
               } else if (Audio461443.this.pendingPlaylistLoad) {
                  Audio461443.this.playTrack(0);
                  Audio461443.this.pendingPlaylistLoad = false;
               }
            }
         }
         // The indicators are refreshed from the stored modes, which may differ from what the
         // service reported before.
         Audio461443.this.updateShuffleIndicatorAndRepeat();
      }

      @Override
      public void onServiceDisconnected(final ComponentName className) {
         // Only the flag is cleared. The audioService reference stays, so later calls still reach
         // the old object until onDestroy nulls it.
         Audio461443.this.serviceBound = false;
      }
   };

   /**
    * Builds share text as title plus a bracketed list of the non-empty album, artist and year,
    * then appends the uri for remote items. Example: title "Song", album "A", no artist, year
    * "1999" gives "Song (A, 1999)". Only an artist gives "Song (B)". With no title, the uri alone
    * is used.
    */
   private String buildTrackTitle(
      final com.TorteTro.AudioItem item
   ) {
      String title = "";
      if (item != null) {
         String itemTitle = item.title;
         if (itemTitle != null && itemTitle.length() > 0) {
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;
            final boolean didAlbum = (album != null && album.length() > 0);
            final boolean didArtist = (artist != null && artist.length() > 0);
            boolean didYear = (year != null && year.length() > 0);
            if (didAlbum || didArtist || didYear) {
               title = itemTitle + " (";
               if (didAlbum) {
                  title += album;
                  if (didArtist) {
                     title += ", " + artist;
                  }
                  if (didYear) {
                     title += ", " + year;
                  }
               } else if (didArtist) {
                  title += artist;
                  if (didYear) {
                     title += ", " + year;
                  }
               } else if (didYear) {
                  title += year;
               }
               title += ")";
            } else {
               title = itemTitle;
            }
            // A remote item's uri is appended after a space, so shared text carries a playable
            // link, for example "Song (A) " followed by the uri.
            if (item.isRemote()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += item.uri;
            }
         } else {
            // With no title, the uri becomes the whole text. A null or empty uri leaves the text
            // empty.
            final String t = item.uri;
            if (t != null && t.length() > 0) {
               title = item.uri;
            }
         }
      }
      // The result is always the listening_to template with the text inserted, even when the
      // inserted text is empty or the item is null.
      return this.getString(R.string.listening_to, title);
   }

   /**
    * Request ringtone permission.
    *
    * @param requestCode    Request code.
    * @param clickedTrackIndex Index of clicked track.
    */
   private void requestRingtonePermission(final int requestCode,
                                          final int clickedTrackIndex) {
      // The code and index are stored first because onRequestPermissionsResult only receives the
      // request code. Codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound,
      // matching the context-menu group ids.
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = clickedTrackIndex;
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED) {
         // When the platform asks for a rationale, a confirm dialog explains the request first. OK
         // launches the system prompt with the stored code, while Cancel or dismissal clears both
         // pending values.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showConfirmDialog(
               this.getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog,
                                      final int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(
                              Audio461443.this,
                              new String[]{
                                 Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              Audio461443.this.pendingRequestCode);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                           Audio461443.this.pendingRequestCode = -1;
                           Audio461443.this.pendingTrackIndex = -1;
                           break;
                        default:
                           Audio461443.this.pendingRequestCode = -1;
                           Audio461443.this.pendingTrackIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(final DialogInterface dialog) {
                     Audio461443.this.pendingRequestCode = -1;
                     Audio461443.this.pendingTrackIndex = -1;
                  }
               }
            );
         } else {
            // Without a rationale the system prompt is shown directly, and the answer arrives in
            // onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestCode);
         }
      } else {
         // With storage access already granted, the sound is set at once and the pending values
         // are cleared. An unknown code sets nothing.
         switch (requestCode) {
            case 1:
               this.setRingtone(clickedTrackIndex,
                  RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               this.setRingtone(clickedTrackIndex,
                  RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               this.setRingtone(clickedTrackIndex,
                  RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         this.pendingRequestCode = -1;
         this.pendingTrackIndex = -1;
      }
   }

   /**
    * Request playlist load.
    *
    * @param maxAgeMillisecs Discard playlist if older than this.
    */
   private void requestPlaylistLoad(final long maxAgeMillisecs) {
      // The request goes to the playlist manager service with the JSON file name and a maximum
      // age. Its answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
      // latter makes the receiver expand the playlist from scratch. Example: 86400000 ms is 24
      // hours.
      final Intent loadIntent = new Intent(
         "com.TorteTro.Audio461443.PlaylistManager.action.LOAD", null,
         this, Audio461443_PlaylistManager.class);
      loadIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME",
         "Audio461443_playlist.json");
      loadIntent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAgeMillisecs);
      this.startService(loadIntent);
   }

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      // super.onCreate runs first so the layout exists before any findViewById below.
      super.onCreate(savedInstanceState);
      // The broadcast manager is fetched here because onStart registers and onStop unregisters
      // every receiver through it.
      this.localBroadcastManager
         = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio461443_activity_title);
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // The inflated root keeps the id from its own layout.
         // onToolbarSwatchReady later looks it up by R.id.music_controls.
         stub.setInflatedId(View.NO_ID);
         // If the stub produced no view, it is hidden, and the null checks on every control below
         // leave those controls unwired.
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }
      // Every control except the recycler is null-checked, since they come from the inflated stub
      // and may be absent.
      if (this.playButton == null) {
         this.playButton
            = (ImageButton) this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }
      if (this.pauseButton == null) {
         this.pauseButton
            = (ImageButton) this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }
      final ImageButton prevButton
         = (ImageButton) this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      final ImageButton nextButton
         = (ImageButton) this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      final ImageButton shuffleIndicator
         = (ImageButton) this.findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }
      final ImageButton repeatIndicator
         = (ImageButton) this.findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }
      // The recycler is used without a null check, and setHasFixedSize tells it that item changes
      // do not alter its own size.
      this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // The app name resource id is looked up once. It feeds the fallback share text "listening to
      // <app name>".
      if (this.appNameId == -1) {
         this.appNameId = AppInfo.getAppNameId(this);
      }
      boolean gettingTrackInfo = false;
      // Keys must match those written in onSaveInstanceState; "LastBad7Html" is spelt the same in
      // both places.
      if (savedInstanceState != null) {
         this.showingTrackInfo
            = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml
            = savedInstanceState.getString("LastBad7Html");
         // A saved track item means an info fetch was still running when the activity was
         // destroyed. gettingTrackInfo then makes the playlist load below use a maximum age of 0.
         this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable(
            "GettingTrackInfo");
         if (this.trackInfoItem != null) {
            gettingTrackInfo = true;
         }
         this.trackInfoTitle
            = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum
            = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist
            = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear
            = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast
            = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription
            = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY
            = savedInstanceState.getInt("TrackInfoScrollY", 0);
         // The restored title text is pushed to the title view at once, so a rotation does not
         // flash "no track".
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }
         // A restored refreshInProgress makes onCreateOptionsMenu show the spinner as soon as the
         // refresh item exists.
         this.refreshInProgress
            = savedInstanceState.getBoolean(
            "StartProgressWhenActionReady"
         );
         this.refreshNeeded
            = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable
            = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      final Intent intent = this.getIntent();
      if (intent != null) {
         // -1 means no auto-play. The index is consumed by onServiceConnected or refreshAdapter,
         // whichever finds both the playlist and the service first.
         this.autoPlayTrack
            = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      this.pendingPlaylistLoad = false;
      // If the manager is already loading, for example after a rotation, no new request is made
      // and the result is awaited through PlaylistManagerReceiver.
      if (!Audio461443_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio461443_track_types,
            R.array.Audio461443_track_files);
         if (!this.playlistExpandable) {
            // A non-expandable playlist is built synchronously from the four track arrays, with
            // the stored shuffle and repeat modes and this class as owner, then shown at once
            // without the manager.
            Playlist.PlaylistExpander builder
               = new Playlist.PlaylistExpander(this);
            builder.id = "Audio461443/playlist_30";
            builder = builder.addTracks(
               this,
               R.array.Audio461443_track_files,
               R.array.Audio461443_track_titles,
               R.array.Audio461443_track_descriptions,
               R.array.Audio461443_track_types
            );
            builder.loadMode
               = Playlist.PlaylistLoadMode.AUTOMATIC;
            builder.shuffleMode
               = this.getPlaylistMode();
            builder.repeatMode
               = this.getRepeatMode();
            builder.ownerClassName = this.getClass().getName();
            this.playlist = builder.build();
            this.refreshAdapter();
         } else {
            // An expandable playlist shows the refresh action and is loaded by the manager. The
            // 24-hour limit applies normally; 0 is passed when a track-info dialog is showing or a
            // fetch was pending.
            this.refreshNeeded = true;
            if (!this.showingTrackInfo && !gettingTrackInfo) {
               this.requestPlaylistLoad(86400000L);
            } else {
               this.requestPlaylistLoad(0);
            }
         }
      } else {
         // Expandability is recomputed only on a fresh start; after a restore the saved flag is
         // kept. If the manager is expanding, the spinner is requested, which is deferred until
         // the menu exists.
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio461443_track_types,
               R.array.Audio461443_track_files);
            this.refreshNeeded = this.playlistExpandable;
         }
         if (Audio461443_PlaylistManager.isExpanding(this)) {
            this.setRefreshSpinnerVisible();
         }
      }
      // Hardware volume keys adjust the music stream while this screen is in front, not the
      // ringer.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadAd(
         this,
         (LinearLayout) findViewById(R.id.contentAdLayout)
      );
      // The display rotation at creation time is recorded in lastRotation.
      final WindowManager windowManager
         = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
      final Display display = windowManager.getDefaultDisplay();
      if (display != null) {
         this.lastRotation = display.getRotation();
      }
      // -1 makes applyColorTheme derive the colours from the toolbar theme. onToolbarSwatchReady
      // may later replace them with palette colours.
      this.applyColorTheme(-1);
   }

   /**
    * Restore scroll position.
    */
   private void restoreScrollPosition() {
      // The list position comes from this activity's own preferences (getPreferences), a separate
      // file from the one getPrefs uses for shuffle and repeat. A missing value scrolls to the
      // top.
      final SharedPreferences prefs
         = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         final int index
            = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(index);
         }
      }
   }

   /**
    * Save list state.
    */
   private void saveListState() {
      // The first completely visible row is stored, and NO_POSITION, as with an empty list,
      // becomes 0. Player state and current index are stored alongside. commit writes
      // synchronously, so the values exist before the activity can be killed after onPause.
      if (this.layoutManager != null) {
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }
         final SharedPreferences prefs
            = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (this.playlist != null) {
                  editor.putString("playerState",
                     this.playlist.playerState.name()
                  );
                  editor.putInt("currentTrack",
                     this.playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Update shuffle indicator.
    *
    * @param mode Shuffle mode.
    */
   private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
      // SEQUENTIAL and unknown modes set the shuffle icon with the secondary tint. SHUFFLE only
      // re-tints with the primary colour and keeps the current drawable. The colours are those
      // last chosen by applyColorTheme.
      final ImageButton indicator
         = (ImageButton) this.findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         switch (mode) {
            case SEQUENTIAL:
               indicator.setImageDrawable(
                  this.getResources().getDrawable(
                     R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(this.secondaryColor,
                  PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               indicator.setColorFilter(this.primaryColor,
                  PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(
                  this.getResources().getDrawable(
                     R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(this.secondaryColor,
                  PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Update repeat indicator.
    *
    * @param mode Repeat mode.
    */
   private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
      // ONE_TRACK shows the repeat-one icon and the others show the plain repeat icon. OFF uses
      // the secondary tint, while ONE_TRACK and ALL_TRACKS end up with the primary tint, because
      // the PorterDuff filter is applied last.
      final ImageView indicator
         = (ImageView) this.findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         switch (mode) {
            case OFF:
               indicator.setImageDrawable(
                  this.getResources().getDrawable(
                     R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(this.secondaryColor,
                  PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(
                  this.getResources().getDrawable(
                     R.drawable.ic_repeat_one_black_24dp));
               indicator.setColorFilter(
                  this.primaryColor,
                  PorterDuff.Mode.SRC_IN
               );
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(
                  this.getResources().getDrawable(
                     R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(
                  ThemeUtils.resolveColor(this, R.attr.colorPrimary)
               );
               indicator.setColorFilter(this.primaryColor,
                  PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(
                  this.getResources().getDrawable(
                     R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(this.secondaryColor,
                  PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Update shuffle and repeat indicators.
    */
   private void updateShuffleIndicatorAndRepeat() {
      // Both modes are read through the getters, so the stored preferences win over whatever the
      // playlist or service currently hold.
      this.updateShuffleIndicator(this.getPlaylistMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   /**
    * Set repeat mode.
    *
    * @param mode  Repeat mode.
    * @param toast Text for toast.
    */
   private void setRepeatMode(final Playlist.RepeatMode mode,
                              final String toast) {
      // The mode goes to the service, the local playlist, the indicator and preferences in turn.
      // Each step is skipped when its target is missing, but the preference is still stored.
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }
      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }
      this.updateRepeatIndicator(mode);
      final SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (toast != null) {
         if (toast.length() > 0) {
            this.showToast(toast);
         }
      }
   }

   /**
    * Restore repeat mode.
    *
    * @return Repeat mode, or null if preferences are unavailable.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      // A missing key yields OFF, so null is returned only when getPrefs returns null. valueOf
      // throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
      Playlist.RepeatMode repeatMode = null;
      final SharedPreferences prefs
         = this.getPrefs();
      if (prefs != null) {
         final String name = prefs.getString("REPEAT_MODE",
            Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(name);
      }
      return repeatMode;
   }

   /**
    * Restore playlist mode.
    *
    * @return Playlist mode, or null if preferences are unavailable.
    */
   private Playlist.ShuffleMode loadPlaylistMode() {
      // Same pattern as loadRepeatMode: SEQUENTIAL when nothing is stored, and null only without
      // preferences.
      final Playlist.ShuffleMode mode;
      final SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         final String name = prefs.getString("PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL
               .name());
         mode = Playlist.ShuffleMode.valueOf(name);
      } else {
         mode = null;
      }
      return mode;
   }

   /**
    * Get playlist mode.
    *
    * @return Playlist mode.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      // Because loadPlaylistMode already defaults to SEQUENTIAL, the playlist, service and
      // SEQUENTIAL fallbacks are reached only when getPrefs returns null.
      Playlist.ShuffleMode mode = this.loadPlaylistMode();
      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else {
            if (this.audioService != null) {
               mode = this.audioService.getShuffleMode();
            } else {
               mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }
      return mode;
   }

   /**
    * Get repeat mode object.
    *
    * @return Repeat mode.
    */
   private Playlist.RepeatMode getRepeatMode() {
      // Same order as getPlaylistMode: stored value, then the local playlist, then the service,
      // then OFF. The later steps matter only without preferences.
      Playlist.RepeatMode repeatMode = this.loadRepeatMode();
      if (repeatMode == null) {
         if (this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else {
            if (this.audioService != null) {
               repeatMode = this.audioService.getRepeatMode();
            } else {
               repeatMode = Playlist.RepeatMode.OFF;
            }
         }
      }
      return repeatMode;
   }

   /**
    * Returns shared preferences.
    *
    * @return Shared preferences object.
    */
   private SharedPreferences getPrefs() {
      // One private preferences file named com.TorteTro.AudioActivity holds PLAYLIST_MODE and
      // REPEAT_MODE.
      final SharedPreferences prefs
         = this.getSharedPreferences("com.TorteTro.AudioActivity",
         MODE_PRIVATE);
      return prefs;
   }

   /**
    * Show a toast.
    *
    * @param text Toast text.
    */
   private void showToast(final String text) {
      // A single Toast is created lazily and reused, so quick taps on the indicators replace the
      // message instead of queueing several toasts.
      if (text != null) {
         if (text.length() > 0) {
            if (this.toast == null) {
               this.toast = Toast.makeText(this, "",
                  Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
               this.toast.setText(text);
               this.toast.show();
            }
         }
      }
   }

   /**
    * Ask the user to allow modifying system settings.
    *
    * @param requestCode       Request code.
    * @param clickedTrackIndex Index of clicked track.
    */
   private void requestWriteSettingsPermission(final int requestCode,
                                               final int clickedTrackIndex) {
      // The pending code and index survive the trip to the system settings screen.
      // onActivityResult with request code 50 resumes the flow if the user granted access.
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = clickedTrackIndex;
      this.showConfirmDialog(
         this.getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog,
                                final int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     final Intent writeSettingsIntent
                        = new Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The data uri names this app's package, so the system opens the
                     // write-settings toggle for this app directly.
                     writeSettingsIntent.setData(
                        Uri.parse("package:com.TorteTro"));
                     Audio461443.this.startActivityForResult(
                        writeSettingsIntent, 50);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio461443.this.pendingRequestCode = -1;
                     Audio461443.this.pendingTrackIndex = -1;
                     break;
                  default:
                     Audio461443.this.pendingRequestCode = -1;
                     Audio461443.this.pendingTrackIndex = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
               Audio461443.this.pendingRequestCode = -1;
               Audio461443.this.pendingTrackIndex = -1;
            }
         }
      );
   }

   /**
    * Returns true if external storage is mounted; false otherwise.
    *
    * @return True if external storage is mounted.
    */
   private static boolean isExternalStorageMounted() {
      // Only MEDIA_MOUNTED counts. Read-only or missing storage makes setRingtone show the "no
      // external storage" toast instead.
      final String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   /**
    * Returns true if can write settings; false otherwise.
    *
    * @return True if can write settings.
    */
   private boolean canWriteSettings() {
      // Before API 23, writing system settings needs no runtime grant, so true is returned. From
      // 23 on, Settings.System.canWrite decides.
      boolean canWrite = true;
      if (Build.VERSION.SDK_INT >= 23) {
         canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
   }

   /**
    * Returns true if the device has telephony or its type can't be read.
    *
    * @return True if device is a phone.
    */
   private boolean isPhone() {
      final TelephonyManager telephonyManager
         = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
      // A missing manager is treated as a phone, so the ringtone entry is still offered.
      return telephonyManager == null
         || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   @Override
   public void onActivityResult(
      final int requestCode,
      final int resultCode,
      final Intent data) {
      // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing
      // is now allowed and a request is pending, the flow continues to the storage permission with
      // the same code and track; otherwise the pending values are cleared. super always runs.
      switch (requestCode) {
         case 50:
            if (canWriteSettings()) {
               if (this.pendingRequestCode != -1) {
                  if (this.pendingTrackIndex != -1) {
                     requestRingtonePermission(pendingRequestCode,
                        pendingTrackIndex);
                  }
               }
            } else {
               this.pendingRequestCode = -1;
               this.pendingTrackIndex = -1;
            }
            break;
         default:
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onRequestPermissionsResult(
      final int requestCode,
      final String permissions[],
      final int[] grantResults) {
      // Codes 1 to 3 set the matching sound for the stored track index when the first result is
      // granted. An empty result array, as when the prompt is interrupted, sets nothing. Pending
      // values are cleared for every code afterwards.
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0) {
               if (grantResults[0]
                  == PackageManager.PERMISSION_GRANTED) {
                  setRingtone(pendingTrackIndex,
                     RingtoneManager.TYPE_RINGTONE);
               }
            }
            break;
         case 2:
            if (grantResults.length > 0) {
               if (grantResults[0]
                  == PackageManager.PERMISSION_GRANTED) {
                  setRingtone(pendingTrackIndex,
                     RingtoneManager.TYPE_NOTIFICATION);
               }
            }
            break;
         case 3:
            if (grantResults.length > 0) {
               if (grantResults[0]
                  == PackageManager.PERMISSION_GRANTED) {
                  setRingtone(pendingTrackIndex,
                     RingtoneManager.TYPE_ALARM);
               }
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions,
               grantResults);
            break;
      }
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Dispatches by view id. Views without a handled id do nothing.
    */
   @Override
   public void onClick(final View view) {
      if (view != null) {
         final int id = view.getId();
         if (id == R.id.play) {
            // Play hands the local playlist to the service and starts at the playlist's current
            // index, or 0 without a playlist, with player type 0. Nothing happens while the
            // service is unbound.
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               final Intent playIntent = new Intent(
                  this.audioService.getPlayAction(), null, this,
                  this.audioService.getClass());
               playIntent.putExtra("com.TorteTro.extra.TRACK_INDEX",
                  this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
               this.startService(playIntent);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
               Analytics.logEvent("Audio", "Play", "Audio461443");
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(),
                  null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(),
                  null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            // When the service holds this playlist, prev and next become service actions.
            // isCurrentPlaylistPlaying has already checked audioService for null. Otherwise only
            // the local selection moves and the rows are redrawn, without starting playback.
            if (this.isCurrentPlaylistPlaying()) {
               this.startService(new Intent(this.audioService.getPreviousAction(),
                  null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.previous();
               final RecyclerView.Adapter adapter
                  = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
               this.startService(new Intent(this.audioService.getNextAction(),
                  null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               final RecyclerView.Adapter adapter
                  = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL, so the button flips
            // between the two.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                  this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                  this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast
            // for each step.
            switch (this.getRepeatMode()) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                     this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                     this.getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF,
                     this.getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Process click-and-hold context menu item selection.
    *
    * @param item Context menu item.
    * @return True if item selection was handled.
    */
   @Override
   public boolean onContextItemSelected(final MenuItem item) {
      // The menu item id carries the track position, because onCreateTrackContextMenu adds entries
      // with the position as item id, and the group id carries the action. An id of -1 is passed
      // to the superclass.
      final int clickedTrackIndex = item.getItemId();
      if (clickedTrackIndex == -1) {
         return super.onContextItemSelected(item);
      }
      switch (item.getGroupId()) {
         // Groups 1 to 3 first ensure write-settings access, then storage access, then set the
         // sound. The group number doubles as the request code through the whole flow.
         case 1:
            if (this.allowRingtone) {
               if (canWriteSettings()) {
                  this.requestRingtonePermission(1,
                     clickedTrackIndex);
               } else {
                  this.requestWriteSettingsPermission(1,
                     clickedTrackIndex);
               }
            }
            break;
         case 2:
            if (this.allowNotificationSound) {
               if (canWriteSettings()) {
                  this.requestRingtonePermission(2,
                     clickedTrackIndex);
               } else {
                  this.requestWriteSettingsPermission(2,
                     clickedTrackIndex);
               }
            }
            break;
         case 3:
            if (this.allowAlarmSound) {
               if (canWriteSettings()) {
                  this.requestRingtonePermission(3,
                     clickedTrackIndex);
               } else {
                  this.requestWriteSettingsPermission(3,
                     clickedTrackIndex);
               }
            }
            break;
         case 4:
            // The share text is built from the chosen track. The app-name fallback applies only if
            // buildTrackTitle returned empty text.
            if (this.allowShare) {
               Intent sendIntent = null;
               if (this.playlist != null) {
                  final AudioItem audioItem
                     = this.playlist.getItem(clickedTrackIndex);
                  if (audioItem != null) {
                     String title = this.buildTrackTitle(audioItem);
                     if (title.length() == 0) {
                        final String name
                           = AppInfo.getAppName(this,
                           this.appNameId);
                        title = this.getString(R.string.listening_to,
                           name);
                     }
                     sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                  } else {
                     Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
               }
               if (sendIntent != null) {
                  this.startActivity(sendIntent);
               }
            }
            break;
         // Group 6 stores the item and shows progress dialog 3. Its onPrepareDialog starts the
         // metadata fetch, whose result replaces the progress dialog with the info dialog.
         case 6:
            if (this.playlist != null) {
               final AudioItem audioItem
                  = this.playlist.getItem(clickedTrackIndex);
               if (audioItem != null) {
                  this.trackInfoItem = audioItem;
                  this.showDialog(3);
               }
            }
            break;
         // Group 11 downloads a track and plays it when done. Live streams and non-downloadable
         // items are ignored.
         case 11:
            if (this.playlist != null) {
               final AudioItem audioItem
                  = this.playlist.getItem(clickedTrackIndex);
               // Don't download a live stream
               if (audioItem != null && audioItem.isDownloadable()
                  && !audioItem.type.isLiveStream()) {
                  // A fresh request code from IdGenerator keeps each PendingIntent distinct.
                  // PendingIntents whose request code and intent match would otherwise resolve to
                  // the same one.
                  final int requestCode = IdGenerator.next();
                  final Playlist cachePlaylist
                     = this.playlist;
                  final String trackTitle = audioItem.title;
                  // The play intent carries the track index, player type, playlist id, manager
                  // prefix and title. It also carries a PendingIntent for a playlist load, so the
                  // service can reload the list from the same JSON file.
                  final Intent playIntent = new Intent(
                     "com.TorteTro.audio.action.PLAY", null,
                     this, AudioService.class);
                  playIntent.putExtra(
                     "com.TorteTro.extra.TRACK_INDEX",
                     clickedTrackIndex);
                  playIntent.putExtra(
                     "com.TorteTro.extra.PLAYER_TYPE", 0);
                  if (cachePlaylist != null) {
                     playIntent.putExtra(
                        "com.TorteTro.extra.PLAYLIST_ID",
                        cachePlaylist.id);
                  }
                  playIntent.putExtra(
                     "com.TorteTro.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio461443_PlaylistManager.getActionPrefix());
                  if (trackTitle != null && !trackTitle.isEmpty()) {
                     playIntent.putExtra(
                        "com.TorteTro.extra.TITLE",
                        trackTitle);
                  }
                  final Intent loadIntent
                     = Audio461443_PlaylistManager.newLoadIntent(
                     this, "Audio461443_playlist.json");
                  playIntent.putExtra(
                     "com.TorteTro.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(),
                        loadIntent, 0)
                  );
                  final PendingIntent playTrackPendingIntent
                     = PendingIntent.getService(
                     this,
                     requestCode,
                     playIntent, 0);
                  if (playTrackPendingIntent != null) {
                     // With a bound cache service the download is requested directly. Otherwise
                     // the cache service is started with a DOWNLOAD intent carrying the same
                     // autoplay PendingIntent.
                     if (this.audioCacheService != null) {
                        this.audioCacheService.download(
                           audioItem.uri,
                           false,
                           true,
                           playTrackPendingIntent
                        );
                     } else {
                        final Intent downloadIntent
                           = new Intent("com.TorteTro.AudioCache.action.DOWNLOAD",
                           null, this.getApplicationContext(),
                           AudioCacheService.class);
                        downloadIntent.putExtra(
                           "com.TorteTro.extra.FROM_URI",
                           audioItem.uri);
                        downloadIntent.putExtra(
                           "com.TorteTro.extra.AUTOPLAY",
                           true);
                        downloadIntent.putExtra(
                           "com.TorteTro.extra.AUTOPLAY_INTENT",
                           playTrackPendingIntent
                        );
                        this.startService(downloadIntent);
                     }
                     getAnalyticsEventName();
                     this.getActivityTitleForAnalytics();
                     Analytics.logEvent("Audio", "Play", "Audio461443");
                  } else {
                     Toast.makeText(this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG)
                        .show();
                  }
               }
            }
            break;
         case 12:
            // Group 12 only downloads, through the bound service when available and through a
            // DOWNLOAD intent with autoplay off otherwise.
            if (this.playlist != null) {
               final AudioItem audioItem
                  = this.playlist.getItem(clickedTrackIndex);
               // Don't download a live stream
               if (audioItem != null && audioItem.isDownloadable()
                  && !audioItem.type.isLiveStream()) {
                  if (this.audioCacheService == null) {
                     final Intent cacheIntent = new Intent(
                        "com.TorteTro.AudioCache.action.DOWNLOAD",
                        null, this.getApplicationContext(),
                        AudioCacheService.class
                     );
                     cacheIntent.putExtra(
                        "com.TorteTro.extra.FROM_URI",
                        audioItem.uri
                     );
                     cacheIntent.putExtra(
                        "com.TorteTro.extra.AUTOPLAY",
                        false
                     );
                     this.startService(cacheIntent);
                  } else {
                     this.audioCacheService.queueDownload(audioItem.uri);
                  }
               }
            }
            break;
         case 13:
            // Cancelling needs the bound cache service; without it, group 13 does nothing.
            if (this.playlist != null) {
               if (this.audioCacheService != null) {
                  final AudioItem audioItem
                     = this.playlist.getItem(clickedTrackIndex);
                  if (audioItem != null) {
                     this.audioCacheService
                        .cancelDownload(audioItem.uri);
                  }
               }
            }
            break;
         // Groups 14 and 15 both simply play the chosen track.
         case 14:
         case 15:
            this.playTrack(clickedTrackIndex);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio461443");
            break;
         // Pause applies only when the service holds this playlist and the chosen row is its
         // current track. The start position is reset and auto-resume turned off first.
         case 16:
            if (this.audioService != null && this.playlist != null
               && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
               && this.playlist.isCurrentIndex(clickedTrackIndex)) {
               this.audioService.startPosition = 0;
               this.audioService.setAutoResume(false);
               final Intent controlIntent = new Intent(
                  this.audioService.getPauseAction(),
                  null, this, this.audioService.getClass());
               this.startService(controlIntent);
            }
            break;
         case 17:
            // Stop uses the same guard as pause, so stopping another row does nothing.
            if (this.audioService != null && this.playlist != null
               && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
               && this.playlist.isCurrentIndex(clickedTrackIndex)) {
               this.audioService.startPosition = 0;
               this.audioService.setAutoResume(false);
               final Intent stopIntent = new Intent(
                  this.audioService.getStopAction(), null, this,
                  this.audioService.getClass());
               this.startService(stopIntent);
            }
            break;
         case 18:
            // For the current track the service seeks to 0; for any track the cache size is set to
            // 0 when the cache service is bound. The rows are redrawn only if one of these
            // happened.
            if (this.audioService != null && this.playlist != null) {
               boolean updateAdapter = false;
               if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                  && this.playlist.isCurrentIndex(clickedTrackIndex)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoResume(false);
                  this.audioService.seekTo(0);
                  if (this.audioCacheService != null) {
                     this.audioCacheService.setSize(
                        this.playlist.getUri(clickedTrackIndex),
                        0);
                  }
                  updateAdapter = true;
               } else if (this.audioCacheService != null) {
                  this.audioCacheService.setSize(
                     this.playlist.getUri(clickedTrackIndex),
                     0);
                  updateAdapter = true;
               }
               if (updateAdapter) {
                  final RecyclerView.Adapter adapter
                     = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            // Deletion goes through the bound cache service when present, or a DELETE intent
            // otherwise.
            if (this.playlist != null) {
               final AudioItem audioItem
                  = this.playlist.getItem(clickedTrackIndex);
               if (audioItem != null) {
                  if (this.audioCacheService == null) {
                     final Intent deleteIntent
                        = new Intent("com.TorteTro.AudioCache.action.DELETE",
                        null, this.getApplicationContext(),
                        AudioCacheService.class);
                     deleteIntent.putExtra(
                        "com.TorteTro.extra.FROM_URI",
                        audioItem.uri);
                     this.startService(deleteIntent);
                  } else {
                     this.audioCacheService
                        .deleteFromCache(audioItem.uri);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }
      // Every handled group returns true, even when a guard skipped the action, so the superclass
      // never sees these items.
      return true;
   }

   // -- Audio cache service connection --

   private boolean cacheBound;

   private AudioCacheService audioCacheService = null;

   private ServiceConnection cacheServiceConnection
      = new ServiceConnection() {
      @Override
      public void onServiceConnected(final ComponentName className,
                                     final IBinder service) {
         // The shared cache file is selected before the per-activity cache file is merged into it
         // and deleted, so merged entries land in audio_cache.dat.
         Audio461443.this.audioCacheService =
            (AudioCacheService) ((ServiceBinder) service).serviceRef
               .get();
         Audio461443.this.cacheBound = true;
         Audio461443.this.audioCacheService.selectCache(
            "audio_cache.dat");
         Audio461443.this.audioCacheService.mergeAndDelete("Audio461443_cache.dat");
      }

      @Override
      public void onServiceDisconnected(final ComponentName className) {
         // Only the flag and pendingTrackInfo are cleared. The audioCacheService reference stays
         // set.
         Audio461443.this.cacheBound = false;
         Audio461443.this.pendingTrackInfo = null;
      }
   };

   private SeekBar seekBar = null;

   private TextView currentTimeView = null;

   private TextView totalTimeView = null;

   private TextView titleView = null;

   /**
    * Track to start playing once the playlist and service are ready, or -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
    * any other type. Callers pass only those three.
    */
   private String getRingtoneTypeName(final int type) {
      final int resId;
      switch (type) {
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: "
               + type);
      }
      return this.getString(resId);
   }

   /**
    * Set ringtone.
    *
    * @param clickedTrackIndex Index of clicked track.
    * @param ringtoneType      Ringtone type.
    */
   private void setRingtone(final int clickedTrackIndex,
                            final int ringtoneType) {
      // The checks run in order: storage mounted, playlist present, index valid, not a live
      // stream, and for ringtones a phone. Each failure shows its own toast. On success
      // SetRingtoneService receives the item, the playlist folder and the type.
      if (isExternalStorageMounted()) {
         if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(clickedTrackIndex)) {
               audioItem = this.playlist.getItem(clickedTrackIndex);
            }
            if (audioItem != null) {
               if (audioItem.type
                  .isLiveStream()) {
                  // do not set live stream for ringtone
                  final String typeName
                     = this.getRingtoneTypeName(ringtoneType);
                  Toast.makeText(this,
                     this.getString(R.string.unable_to_set_live_stream,
                        typeName), Toast.LENGTH_LONG).show();
               } else {
                  if (!isPhone() &&
                     ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                  } else {
                     final Intent contact = new Intent(this,
                        SetRingtoneService.class);
                     contact.putExtra(
                        "com.TorteTro.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                     contact.putExtra(
                        "com.TorteTro.SetRingtoneService.AUDIO_FOLDER",
                        this.playlist.folder);
                     contact.putExtra(
                        "com.TorteTro.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                     this.startService(contact);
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
         final String typeName = this.getRingtoneTypeName(ringtoneType);
         Toast.makeText(this,
            this.getString(R.string.unable_to_set_no_external_storage,
               typeName), Toast.LENGTH_LONG).show();
      }
   }

   private Runnable progressRunnable
      = new Runnable() {
      @Override
      public void run() {
         // Polls the service position and shows it as seek-bar progress and formatted time. A
         // position of -1 shows "0:00".
         if (Audio461443.this.audioService != null) {
            if (Audio461443.this.seekBar != null) {
               final int position = Audio461443.this.audioService.getCurrentPosition();
               if (position != -1) {
                  Audio461443.this.seekBar.setProgress(position);
                  Audio461443.this
                     .setCurrentTime(TimeFormatter.format(position));
               } else {
                  Audio461443.this.seekBar.setProgress(position);
                  Audio461443.this.setCurrentTime("0:00");
               }
               // The chain stops by itself once the service is no longer playing. updateSeekBar or
               // the Playing broadcast starts it again.
               if (Audio461443.this.audioService.isPlaying()) {
                  // If playing, reschedule Runnable.
                  Audio461443.this.seekBar.postDelayed(
                     this, 1000L);
               }
            }
         }
      }
   };

   /**
    * True while info dialog 2 is meant to be open. It is saved across restarts, and onCreate then
    * fetches the playlist with a maximum age of 0.
    */
   boolean showingTrackInfo;

   /**
    * Scroll offset of the info dialog's description. onSaveInstanceState reads it from the live
    * ScrollView and onPrepareDialog restores it.
    */
   int trackInfoScrollY;

   /**
    * Root view of info dialog 2, inflated once in onCreateDialog. onPrepareDialog and
    * onSaveInstanceState look up its children.
    */
   private View trackInfoView;

   /**
    * Dialog texts filled by showTrackInfo, saved and restored by the instance-state methods. Empty
    * or null ones hide their rows.
    */
   String trackInfoTitle;

   String trackInfoAlbum;

   String trackInfoArtist;

   String trackInfoYear;

   String trackInfoShoutcast;

   String trackInfoDescription;

   /**
    * Item whose info is being fetched. A non-null value means a request is pending, so it is saved
    * as "GettingTrackInfo"; showTrackInfo and a cancel clear it.
    */
   AudioItem trackInfoItem;

   /**
    * The running fetch. The listeners show results only while this still refers to a task that is
    * not cancelled.
    */
   TrackInfoTask trackInfoTask;

   private AudioCacheApi pendingTrackInfo;

   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * When true, the first track starts once both the playlist and the service are ready.
    * onServiceConnected and refreshAdapter reset it.
    */
   private boolean pendingPlaylistLoad;

   /**
    * Whether the track arrays need the playlist manager. It controls the refresh action, saving in
    * onStop and reloading in onRestart, and is saved across restarts.
    */
   private boolean playlistExpandable;

   /**
    * URL whose stream metadata could not be fetched last time.
    */
   volatile String lastBadHtml;

   /**
    * Shared Toast reused by showToast.
    */
   private Toast toast = null;

   /**
    * Starting values until applyColorTheme, called at the end of onCreate, replaces them.
    */
   private int primaryColor = -536870913;

   private int secondaryColor = -536870913;

   /**
    * Last toolbar colour from the palette, used as the music_controls background.
    */
   private int toolbarColor;

   /**
    * A negative index, meaning no valid row, is ignored. Otherwise the track plays and a Play
    * event is logged.
    */
   @Override
   public void onTrackClick(final int clickedTrackIndex) {
      if (clickedTrackIndex >= 0) {
         this.playTrack(clickedTrackIndex);
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         Analytics.logEvent("Audio",
            "Play", "Audio461443");
      }
   }

   @Override
   public void onCreateTrackContextMenu(final ContextMenu menu, final int virtualPosition) {
      if (this.playlist != null) {
         if (this.playlist.isValidIndex(virtualPosition)) {
            final AudioItem audioItem
               = this.playlist.getItem(virtualPosition);
            // Without an item, the header falls back to a generic title and the info entry is left
            // out, but the sound and share entries are still added.
            if (audioItem != null) {
               String name = audioItem.title;
               menu.setHeaderTitle(name);
               menu.add(6, virtualPosition, 0,
                  R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices isPhone accepts. Notification and alarm
            // entries need just their allow flags.
            if (this.allowRingtone) {
               if (isPhone()) {
                  menu.add(1, virtualPosition, 0,
                     R.string.audio_context_menu_ringtone);
               }
            }
            if (this.allowNotificationSound) {
               menu.add(2, virtualPosition, 0,
                  R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
               menu.add(3, virtualPosition, 0,
                  R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
               menu.add(4, virtualPosition, 0,
                  R.string.audio_context_menu_share);
            }
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      // The share action is pinned to the toolbar with its icon, or removed when disabled.
      final MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.showShareAction) {
         final MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The refresh item is kept only for expandable playlists, and its reference lets the spinner
      // methods expand or collapse its action view. A spinner requested before the menu existed is
      // shown now through refreshInProgress.
      if (this.refreshNeeded) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.refreshInProgress) {
            this.setRefreshSpinnerVisible();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public void onDestroy() {
      // Cancelling the fetch and dropping the item stop a late result from showing a dialog on a
      // destroyed activity. The service connection itself is released in onStop.
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }
      this.trackInfoItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      // The shuffle items apply their mode but leave handled false, so the superclass also
      // receives them.
      boolean handled = true;
      Playlist.ShuffleMode playlistMode;
      Playlist.RepeatMode repeatMode;
      switch (item.getItemId()) {
         /*
          * Shuffle mode
          */
         case R.id.shuffle_mode_off:
            handled = false;
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.setPlaylistMode(playlistMode, null);
            break;
         case R.id.shuffle_mode_on:
            handled = false;
            playlistMode = Playlist.ShuffleMode.SHUFFLE;
            this.setPlaylistMode(playlistMode, null);
            break;
         /*
          * Repeat mode
          */
         case R.id.repeat_mode_all:
            // Repeat items change the mode only when a playlist exists; without one nothing
            // changes and the superclass receives the item.
            handled = false;
            if (this.playlist != null) {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               this.setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            handled = false;
            if (this.playlist != null) {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               this.setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_off:
            handled = false;
            if (this.playlist != null) {
               repeatMode = Playlist.RepeatMode.OFF;
               this.setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         /*
          * Other
          */
         case R.id.share:
            handled = true;
            String title = "";
            // The share text prefers the service's now-playing text unless it is the no_track
            // text, and appends the uri for remote items. Without a service track, the playlist's
            // current item is used through buildTrackTitle.
            if (this.audioService != null && this.audioService.hasTrack()) {
               final String temp
                  = this.audioService.getNowPlayingText();
               if (temp != null) {
                  if (temp.length() > 0) {
                     if (!temp.equals(
                        Audio461443.this
                           .getString(R.string.no_track))) {
                        title = this.getString(
                           R.string.listening_to, temp);
                     }
                  }
               }
               final AudioItem audioItem
                  = this.audioService.getCurrentItem();
               if (audioItem != null) {
                  if (audioItem.isRemote()) {
                     if (title.length() > 0) {
                        title += " ";
                     }
                     title += audioItem.uri;
                  }
               }
            } else if (this.playlist != null
               && this.playlist.getCurrentIndex() != -1) {
               title = this.buildTrackTitle(this.playlist.getCurrentItem());
            }
            // If neither source produced text, the text becomes "listening to" plus the app name.
            if (title.length() == 0) {
               final String name = AppInfo.getAppName(this,
                  this.appNameId);
               title = this.getString(R.string.listening_to,
                  name);
            }
            final Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, title);
            this.startActivity(send);
            break;
         case R.id.stop:
            handled = true;
            if (audioService != null) {
               final Intent stopIntent = new Intent(
                  audioService.getStopAction(), null, this,
                  audioService.getClass());
               startService(stopIntent);
            }
            break;
         case R.id.goto_current_track:
            handled = true;
            // This entry always shows the "no current track" toast and does not scroll the list.
            Toast.makeText(this, R.string.no_current_track,
               Toast.LENGTH_LONG).show();
            break;
         case R.id.refresh:
            handled = true;
            // The list position is saved before expanding, so refreshAdapter can restore it when
            // the expanded playlist arrives.
            this.saveListState();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Audio",
               "Refresh", "Audio461443");
            break;
         default:
            handled = false;
            break;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause() {
      // Each pause writes the list position and player state. retainingConfig is reset here and
      // set again only in onRetainCustomNonConfigurationInstance.
      super.onPause();
      this.saveListState();
      this.retainingConfig = false;
   }

   /**
    * Save instance state.
    *
    * @param savedInstanceState Saved instance state.
    */
   @Override
   public void onSaveInstanceState(final Bundle savedInstanceState) {
      // Keys must match the reads in onCreate. The pending item is stored only when a fetch is
      // running.
      super.onSaveInstanceState(savedInstanceState);
      if (this.trackInfoItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo",
            this.trackInfoItem);
      }
      savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo",
         this.showingTrackInfo);
      if (this.showingTrackInfo) {
         // The scroll offset is read from the live dialog only while it shows. Otherwise no offset
         // is written and onCreate falls back to 0.
         if (this.trackInfoView != null) {
            final View scrollViewContainer
               = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewContainer != null) {
               this.trackInfoScrollY
                  = scrollViewContainer.getScrollY();
               savedInstanceState.putInt("TrackInfoScrollY",
                  this.trackInfoScrollY);
            }
         }
      }
      savedInstanceState.putString("TrackInfoTitle",
         this.trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum",
         this.trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist",
         this.trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear",
         this.trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast",
         this.trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription",
         this.trackInfoDescription);
      savedInstanceState.putBoolean(
         "StartProgressWhenActionReady",
         this.refreshInProgress
      );
      savedInstanceState.putBoolean("NeedRefreshAction",
         this.refreshNeeded);
      savedInstanceState.putBoolean("PlaylistIsExpandable",
         this.playlistExpandable);
      savedInstanceState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onRestart() {
      // Only expandable playlists react to a restart. An EXPANDED status triggers a fresh
      // expansion and returns; SAVED reloads the file with the 24-hour limit; other statuses do
      // nothing.
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.refresh();
         final PlaylistStatus status
            = Audio461443_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            this.requestPlaylistLoad(86400000L);
         }
      }
   }

   /**
    * Expand playlist.
    */
   private void expandPlaylist() {
      // Sends the manager the track array resource ids, the JSON file name and a request to save
      // after expanding. The answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
      final Intent expandIntent = new Intent(
         "com.TorteTro.Audio461443.PlaylistManager.action.EXPAND", null,
         this.getApplicationContext(),
         Audio461443_PlaylistManager.class);
      // A playlist without tracks, carrying the same name, load mode, modes and owner as in onCreate.
      // The track arrays travel as resource ids in the extras.
      final Playlist.PlaylistExpander builder
         = new Playlist.PlaylistExpander(this);
      builder.id = "Audio461443/playlist_30";
      builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
      builder.shuffleMode = this.getPlaylistMode();
      builder.repeatMode = this.getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      // The empty playlist is handed over through the manager's static setLastPlaylist rather than
      // in the intent, so it must be set before the service starts.
      Audio461443_PlaylistManager.setLastPlaylist(builder.build());
      expandIntent.putExtra(
         "com.TorteTro.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio461443_track_files);
      expandIntent.putExtra(
         "com.TorteTro.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio461443_track_titles);
      expandIntent.putExtra(
         "com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio461443_track_descriptions);
      expandIntent.putExtra(
         "com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio461443_track_types);
      expandIntent.putExtra(
         "com.TorteTro.PlaylistManager.extra.FILENAME",
         "Audio461443_playlist.json");
      expandIntent.putExtra(
         "com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(expandIntent);
      // The spinner shows, or is queued until the menu exists, and PLAYLIST_EXPANDED or
      // ERROR_EXPANDING hides it.
      this.setRefreshSpinnerVisible();
   }

   /**
    * Save playlist.
    */
   private void savePlaylist() {
      // The playlist to save is passed through the static setLastPlaylist, and the intent carries
      // only the action and file name, the same file the load requests read.
      final Intent saveIntent = new Intent(
         "com.TorteTro.Audio461443.PlaylistManager.action.SAVE", null,
         this, Audio461443_PlaylistManager.class);
      saveIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME",
         "Audio461443_playlist.json");
      Audio461443_PlaylistManager.setLastPlaylist(this.playlist);
      this.startService(saveIntent);
   }

   /**
    * Hand the given playlist to the audio service, keeping the current track
    * if the service is already playing an equivalent playlist.
    *
    * @param newPlaylist Playlist to use.
    */
   private void syncServicePlaylist(final Playlist newPlaylist) {
      // Both callers assign the new list to this.playlist first, so the isEqualTo test compares
      // the service list with the new one. If they differ and are not the same playlist, the
      // service is left untouched.
      if (this.audioService != null && newPlaylist != null) {
         final Playlist svcPlaylist = this.audioService.getPlaylist();
         if (svcPlaylist != null) {
            Playlist.logState();
            if (!svcPlaylist.isEqualTo(this.playlist)) {
               if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // Example: if the service is at index 3 and its item 3 is the playing item, index 3
               // is applied to the new list. If the index is -1 or points elsewhere, the playing
               // item is searched in the new list, first by identity and then by uri; a miss gives
               // -1, which leaves the new list's index unchanged.
               int index = svcPlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(
                  svcPlaylist.getItem(index),
                  this.audioService.getCurrentItem())) {
                  final AudioItem current = this.audioService.getCurrentItem();
                  if (current != null) {
                     index = newPlaylist.indexOf(current);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list inherits the service's player state, so the rows show the right play or
            // pause marker after the swap.
            newPlaylist.playerState = this.audioService.getState();
         }
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startPosition = 0;
      }
   }

   /**
    * Sync playlist, then set adapter for recycler view.
    */
   private void refreshAdapter() {
      // The adapter is created once and later only receives the new playlist, so the RecyclerView
      // keeps its scroll state. The saved position is then applied.
      if (this.recyclerView == null) {
         return;
      }
      if (this.recyclerView.getAdapter() != null) {
         final PlaylistAdapter adapter
            = (PlaylistAdapter) this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      } else {
         this.recyclerView.setAdapter(
            new PlaylistAdapter(
               this,
               this,
               this,
               this.playlist,
               R.layout.audio_list_row_audio461443
            )
         );
      }
      this.restoreScrollPosition();
      if (this.playlist != null && this.audioService != null) {
         // Auto-play starts only if the service is stopped, or paused on a different playlist (the
         // && binds tighter than ||). A service already playing anything is never interrupted. The
         // index is consumed either way.
         if (this.autoPlayTrack >= 0) {
            final boolean sameService
               = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped()
               || this.audioService.isPaused() && !sameService) {
               this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
         } else {
            // With neither auto-play nor a pending load there is nothing to reset, so the method
            // returns early.
            if (!this.pendingPlaylistLoad) {
               return;
            }
            final boolean sameService
               = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped()
               || this.audioService.isPaused() && !sameService) {
               this.playTrack(0);
            }
         }
         this.pendingPlaylistLoad = false;
      }
   }

   /**
    * Update seek bar.
    */
   private void updateSeekBar() {
      // The seek bar is looked up again on each call because onStop drops the cached reference.
      this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         // When the service is missing or holds another playlist, every control is reset to "no
         // track", blinking stops and the rows are redrawn to clear their markers.
         if (this.audioService == null
            || !this.isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            final RecyclerView.Adapter adapter
               = Audio461443.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         this.seekBar.setEnabled(true);
         if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is replaced with the service's now-playing text only when no title view is
            // cached, no text is set, or it shows no_track. Error messages set by broadcasts
            // survive; playTrack clears titleView to force the update.
            if (this.titleView == null
               || this.statusText == null
               || this.statusText.equals(
               Audio461443.this.getString(R.string.no_track))) {
               // Update now-playing title.
               final String temp
                  = this.audioService.getNowPlayingText();
               this.setTrackTitle(temp);
            }
            // Duration and position from the service are used directly as seek-bar values and fed
            // to TimeFormatter. A value of -1 shows progress 0 and "0:00".
            int progress = this.audioService.getCurrentPosition();
            if (progress != -1) {
               this.seekBar.setProgress(progress);
               this.setCurrentTime(
                  TimeFormatter.format(progress));
            } else {
               this.seekBar.setProgress(0);
               this.setCurrentTime("0:00");
            }
            int durationSeconds = this.audioService.getDuration();
            String totalTime;
            if (durationSeconds != -1) {
               totalTime = TimeFormatter.format(durationSeconds);
            } else {
               totalTime = "0:00";
            }
            this.setTotalTime(totalTime);
            // The progress runnable starts one second later and keeps rescheduling itself while
            // playback continues.
            if (this.audioService.isPlaying()) {
               this.seekBar.postDelayed(this.progressRunnable,
                  1000L);
            }
         } else {
            this.seekBar.setProgress(0);
         }
         this.seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(final SeekBar seekBar,
                                             final int progress,
                                             final boolean fromUser) {
                  // Only user drags seek, and only when the service holds this playlist. The time
                  // label follows the thumb either way.
                  if (fromUser && Audio461443.this.audioService != null) {
                     if (Audio461443.this
                        .isCurrentPlaylistPlaying()) {
                        Audio461443.this.audioService
                           .seekTo(progress);
                     }
                     Audio461443.this
                        .setCurrentTime(
                           TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(
                  final SeekBar seekBar) {
                  // required by interface
               }

               @Override
               public void onStopTrackingTouch(
                  final SeekBar seekBar) {
                  // required by interface
               }
            }
         );
         // The buttons follow the service's real playing state, filtered again by
         // updatePlayPauseButtons for the playlist match.
         this.updatePlayPauseButtons(
            this.audioService.isPlaying());
      }
   }

   private void applyColorTheme(int primaryColor) {
      // -1 means derive the colour from the toolbar theme, as its primary text colour. -1 is also opaque white as an ARGB int, so that value always takes this
      // path. If the theme attribute is missing, the previous primary colour stays.
      if (primaryColor == -1) {
         final int toolbarTheme
            = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            primaryColor
               = ThemeUtils.getPrimaryColor(
               ThemeUtils.getThemedContext(this, toolbarTheme));
            this.primaryColor = primaryColor;
         }
      } else {
         this.primaryColor = primaryColor;
      }
      // The secondary colour defaults to the primary one and is replaced by the theme's secondary
      // colour when a toolbar_theme attribute resolves.
      this.secondaryColor = this.primaryColor;
      final int primaryToolbarTheme
         = ThemeUtils.resolveResourceId(this,
         R.attr.toolbar_theme
      );
      if (primaryToolbarTheme != 0) {
         this.secondaryColor
            = ThemeUtils.getSecondaryColor(
            ThemeUtils.getThemedContext(this, primaryToolbarTheme),
            this.primaryColor);
      }
      // Transport buttons and time texts take the primary colour; the shuffle and repeat
      // indicators take the secondary one.
      final ImageView play
         = (ImageView) findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(this.primaryColor,
            PorterDuff.Mode.SRC_IN);
      }
      final ImageView pause
         = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(this.primaryColor,
            PorterDuff.Mode.SRC_IN);
      }
      final TextView titleView
         = (TextView) findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(this.primaryColor);
      }
      final TextView currentTime
         = (TextView) findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(this.primaryColor);
      }
      final ImageView prev
         = (ImageView) findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(this.primaryColor,
            PorterDuff.Mode.SRC_IN);
      }
      final ImageView next
         = (ImageView) findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(this.primaryColor,
            PorterDuff.Mode.SRC_IN);
      }
      final ImageView shuffleIndicator
         = (ImageView) findViewById(
         R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setColorFilter(
            this.secondaryColor,
            PorterDuff.Mode.SRC_IN);
      }
      final ImageView repeatIndicator
         = (ImageView) findViewById(
         R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setColorFilter(
            this.secondaryColor,
            PorterDuff.Mode.SRC_IN);
      }
      final TextView totalTime
         = (TextView) findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(this.primaryColor);
      }
   }

   @Override
   protected void onToolbarSwatchReady(
      final int toolbarColor,
      final int primaryColor) {
      // A toolbar colour of -1 leaves the controls background unchanged. The layout is found under
      // the music_controls id because onCreate kept that id on the inflated view.
      if (toolbarColor != -1) {
         this.toolbarColor = toolbarColor;
         final LinearLayout layout = (LinearLayout)
            this.findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(this.toolbarColor);
         }
      }
      // A primaryColor of -1 makes applyColorTheme fall back to the toolbar theme colour.
      this.applyColorTheme(primaryColor);
   }

   /**
    * Update now-playing track title.
    *
    * @param status The text to display as the title.
    */
   private void setTrackTitle(final String status) {
      // The text is stored even when no title view exists, so onSaveInstanceState keeps it and
      // later no_track checks compare against it.
      this.statusText = status;
      if (this.titleView == null) {
         this.titleView = (TextView) findViewById(R.id.track_title);
      }
      if (this.titleView != null) {
         this.titleView.setText(status);
      }
   }

   /**
    * Update total time.
    *
    * @param totalTime Total track time.
    */
   private void setTotalTime(final String totalTime) {
      // Lazily caches the total-time view and silently skips a missing one.
      if (this.totalTimeView == null) {
         this.totalTimeView
            = (TextView) this.findViewById(R.id.time_total);
      }
      if (this.totalTimeView != null) {
         this.totalTimeView.setText(totalTime);
      }
   }

   /**
    * Update current time.
    *
    * @param elapsedTime Elapsed track time.
    */
   private void setCurrentTime(final String elapsedTime) {
      // Caches the elapsed-time view, which the blink timer and stopTitleBlink also rely on.
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (this.currentTimeView != null) {
         this.currentTimeView.setText(elapsedTime);
      }
   }

   /**
    * Play selected track.
    *
    * @param clickedIndex Index of selected track.
    */
   private void playTrack(final int clickedIndex) {
      // The local current index is set before anything else, so even without a service the row
      // selection moves.
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(clickedIndex);
      }
      final PlaylistAdapter adapter
         = (PlaylistAdapter) this.recyclerView.getAdapter();
      AudioItem nextItem = null;
      if (adapter != null) {
         // The adapter lookup validates the index. An index with no item, or no bound service,
         // starts nothing.
         nextItem = adapter.getItem(clickedIndex);
      }
      if (nextItem != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoResume(false);
         final Intent playIntent = new Intent(
            audioService.getPlayAction(), null, this,
            audioService.getClass());
         playIntent.putExtra(
            "com.TorteTro.extra.TRACK_INDEX",
            clickedIndex);
         this.startService(playIntent);
         // Clearing the cached title view makes the next updateSeekBar replace the title with the
         // new now-playing text.
         this.titleView = null;
         // If not yet bound, the play intent doubles as the bind intent and onServiceConnected
         // refreshes the controls. Otherwise they refresh immediately.
         if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(
               playIntent, audioServiceConnection,
               Context.BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }
   }

   /**
    * These are managed dialogs: each is created once per id and reused, with onPrepareDialog
    * refreshing it before every showing. removeDialog(3) discards the progress dialog so the next
    * show builds it again.
    */
   @Override
   protected Dialog onCreateDialog(final int dialogId) {
      Dialog dialog = null;
      ProgressDialog progressDialog;
      switch (dialogId) {
         case 2:
            final LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView
               = inflater.inflate(R.layout.audio_track_info, null);
            final android.support.v7.app.AlertDialog.Builder builderA
               = new android.support.v7.app.AlertDialog.Builder(this);
            builderA.setTitle(R.string.track_info_dialog_title);
            builderA.setView(this.trackInfoView);
            builderA.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(final DialogInterface dialogInterface,
                                   final int which) {
                  // OK and cancel both clear showingTrackInfo, so a later restart does not reopen
                  // the dialog.
                  Audio461443.this.showingTrackInfo = false;
               }
            });
            builderA.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(final DialogInterface dialogInterface) {
                  Audio461443.this.showingTrackInfo = false;
               }
            });
            dialog = builderA.create();
            break;
         case 3:
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(
               this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(final DialogInterface dialogInterface) {
                     // Cancelling the progress dialog cancels the task and clears its fields, so
                     // the task's listener finds no task and shows nothing.
                     if (Audio461443.this.trackInfoTask != null) {
                        Audio461443.this.trackInfoTask.cancel(true);
                        Audio461443.this.trackInfoTask = null;
                        Audio461443.this.trackInfoItem = null;
                        Audio461443.this.removeDialog(3);
                     }
                  }
               }
            );
            break;
         default:
            dialog = super.onCreateDialog(dialogId);
            break;
      }
      return dialog;
   }

   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case 2:
            // Skipped unless showTrackInfo prepared the data, so a stale reopening leaves the old
            // content.
            if (this.showingTrackInfo) {
               if (this.trackInfoView != null) {
                  final TextView title
                     = (TextView) this.trackInfoView.findViewById(
                     R.id.title_text);
                  if (title != null) {
                     // An empty or null title shows the "track has no title" text rather than a
                     // blank heading.
                     if (this.trackInfoTitle != null
                        && this.trackInfoTitle.length() > 0) {
                        title.setText(this.trackInfoTitle);
                     } else {
                        title.setText(this.getString(
                           R.string.track_has_no_title));
                     }
                  }
                  final View albumHeading
                     = this.trackInfoView.findViewById(
                     R.id.album_heading);
                  final View albumLine
                     = this.trackInfoView.findViewById(R.id.album_line);
                  final TextView albumText
                     = (TextView) this.trackInfoView.findViewById(
                     R.id.album_text);
                  // Each optional row (heading, divider line and text) is shown only when its
                  // value is non-empty and hidden entirely otherwise. Album, artist, year,
                  // shoutcast and description follow the same rule.
                  if (this.trackInfoAlbum != null
                     && this.trackInfoAlbum.length() > 0) {
                     if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                     }
                     if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                     }
                     if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                  final View artistHeading
                     = this.trackInfoView.findViewById(
                     R.id.artist_heading);
                  final View artistLine
                     = this.trackInfoView.findViewById(
                     R.id.artist_line);
                  final TextView artistText
                     = (TextView) this.trackInfoView.findViewById(
                     R.id.artist_text);
                  if (this.trackInfoArtist != null
                     && this.trackInfoArtist.length() > 0) {
                     if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                     }
                     if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                     }
                     if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                  final View yearHeading
                     = this.trackInfoView.findViewById(
                     R.id.year_heading);
                  final View yearLine
                     = this.trackInfoView.findViewById(
                     R.id.year_line);
                  final TextView yearText
                     = (TextView) this.trackInfoView.findViewById(
                     R.id.year_text);
                  if (this.trackInfoYear != null
                     && this.trackInfoYear.length() > 0) {
                     if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                     }
                     if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                     }
                     if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                  final View shoutcastHeading
                     = this.trackInfoView.findViewById(
                     R.id.shoutcast_heading);
                  final View shoutcastLine
                     = this.trackInfoView.findViewById(
                     R.id.shoutcast_line);
                  final TextView shoutcastText
                     = (TextView) this.trackInfoView.findViewById(
                     R.id.shoutcast_text);
                  if (this.trackInfoShoutcast != null
                     && this.trackInfoShoutcast.length() > 0) {
                     if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                     }
                     if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                     }
                     if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                  final View descriptionHeading
                     = this.trackInfoView.findViewById(
                     R.id.description_heading);
                  final View descriptionLine
                     = this.trackInfoView.findViewById(
                     R.id.description_line);
                  final TextView descriptionText
                     = (TextView) this.trackInfoView.findViewById(
                     R.id.description_text);
                  if (this.trackInfoDescription != null
                     && this.trackInfoDescription.length() > 0) {
                     if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                     }
                     if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                     }
                     if (descriptionText != null) {
                        descriptionText.setText(
                           this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollViewContainer
                           = (ScrollView) this.trackInfoView.findViewById(
                           R.id.scrollview);
                        // The scroll is posted so it runs after the ScrollView has laid out the
                        // new text. ScrollView limits scrollTo to the content height, so scrolling
                        // earlier could stop short of the saved offset.
                        if (scrollViewContainer != null) {
                           scrollViewContainer.post(
                              new Runnable() {
                                 @Override
                                 public void run() {
                                    scrollViewContainer.scrollTo(
                                       0,
                                       Audio461443.this.trackInfoScrollY);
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
                     if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                     }
                  }
               }
            }
            break;
         case 3:
            // Preparing the progress dialog starts the fetch. Every path ends in showTrackInfo,
            // which swaps dialog 3 for dialog 2, or in removal of dialog 3.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  // A live stream whose url failed last time skips the network fetch and shows
                  // only the station's own title and description.
                  if (this.isTrackChanged(item.uri)) {
                     this.trackInfoItem = item;
                     final TrackInfoTask.Listener handler
                        = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackInfo2 info) {
                           // The cast holds because only the live-stream branch stores a
                           // TrackLoader in trackInfoTask. A task that was cancelled, or cleared
                           // by the progress dialog's cancel, shows nothing.
                           final TrackLoader task
                              = (TrackLoader) Audio461443.this.trackInfoTask;
                           if (task != null) {
                              if (!task.isCancelled()) {
                                 TrackInfo2 trackData
                                    = TrackInfo2.empty();
                                 // An empty result records its URL as failing, so the next request
                                 // for it skips the fetch. Any success clears the record.
                                 if (info != TrackInfo2.empty()) {
                                    trackData
                                       = info;
                                    Audio461443.this.lastBadHtml = null;
                                 } else {
                                    Audio461443.this.lastBadHtml
                                       = item.uri;
                                 }
                                 Audio461443.this.showTrackInfo(item, trackData);
                              }
                           }
                        }
                     };
                     // The task is stored before execute, so the listener's cast and cancellation
                     // check see it.
                     final TrackLoader task = new TrackLoader(handler);
                     this.trackInfoTask = task;
                     task.execute(item.uri);
                  } else {
                     // This path calls showTrackInfo directly; the call only posts to the handler,
                     // so the dialog changes after this prepare returns.
                     this.showTrackInfo(
                        item,
                        TrackInfo2.empty()
                     );
                  }
               } else {
                  // Files use the asset reader for packaged items and the stream reader otherwise.
                  // Both share one listener that passes the info straight through.
                  this.trackInfoItem = item;
                  final TrackInfoTask.Listener handler
                     = new TrackInfoTask.Listener() {
                     @Override
                     public void onTrackInfo(final TrackInfo2 info) {
                        // The result is shown only while the stored task exists and is not
                        // cancelled, which ignores results after a cancel.
                        final TrackInfoTask task = Audio461443.this.trackInfoTask;
                        if (task != null && !task.isCancelled()) {
                           Audio461443.this.showTrackInfo(item, info);
                        }
                     }
                  };
                  if (item.isAsset()) {
                     final AssetInfoTask task = new AssetInfoTask(handler);
                     this.trackInfoTask = task;
                     try {
                        final String name = item.uri;
                        // Without a playlist, the folder falls back to the playlist id string.
                        final String folder = this.playlist != null ? this.playlist.folder : "Audio461443/playlist_30";
                        // Example: folder "music" and name "a.mp3" open "music/a.mp3". A null or
                        // empty folder opens the name alone from the asset root.
                        final String path = folder != null && !"".equals(folder)
                           ? folder + "/" + name : name;
                        final AssetFileDescriptor fd = this.getAssets()
                           .openFd(path);
                        task.execute(fd);
                     } catch (IOException e) {
                        // A missing asset clears the request and posts an empty info dialog, so
                        // the progress dialog never stays open.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                           this.handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 Audio461443.this.showTrackInfo(item,
                                    TrackInfo2.empty());
                              }
                           });
                        }
                     }
                  } else {
                     final StreamInfoTask task = new StreamInfoTask(handler);
                     this.trackInfoTask = task;
                     task.execute(item.uri);
                  }
               }
            } else {
               // With no item there is nothing to fetch. The removal is posted so it happens after
               // this prepare call returns, not during it.
               if (this.handler != null) {
                  this.handler.post(new Runnable() {
                     @Override
                     public void run() {
                        Audio461443.this
                           .removeDialog(3);
                     }
                  });
               }
            }
            break;
         default:
            break;
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      /*
       * Shuffle mode
       */
      final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
      // Each time the menu opens, the shuffle and repeat submenu entries matching the stored modes
      // are checked, since setPlaylistMode and setRepeatMode can change them from the indicator
      // buttons too.
      if (shuffleMode != null) {
         final SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
         if (shuffleModeMenu != null) {
            final int itemId
               = this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
               ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            final MenuItem item = shuffleModeMenu.findItem(itemId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      /*
       * Repeat mode
       */
      final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
      if (repeatMode != null) {
         final SubMenu repeatModeMenu = repeatMode.getSubMenu();
         if (repeatModeMenu != null) {
            final int itemId;
            final Playlist.RepeatMode curRepeatMode
               = this.getRepeatMode();
            // Any mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
            switch (curRepeatMode) {
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
               default:
                  itemId = R.id.repeat_mode_off;
                  break;
            }
            final MenuItem item = repeatModeMenu.findItem(itemId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // The flag is set when the activity is being recreated for a configuration change, and the
      // next onPause clears it.
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Loads the ad into the same contentAdLayout container used in onCreate.
      AdManager.loadAd(
         this,
         (LinearLayout) findViewById(R.id.contentAdLayout)
      );
   }

   @Override
   protected void onRestoreInstanceState(final Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Save playlist, unregister receivers, unbind from service.
    */
   @Override
   public void onStop() {
      super.onStop();
      /*
       * Save playlist if the playlist manager is not busy with it.
       */
      if (this.playlistExpandable) {
         if (!Audio461443_PlaylistManager.isBusy(this)) {
            this.savePlaylist();
         }
      }
      /*
       * Cancel syncing with cache items when stopping.
       */
      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }
      // Both binding flags are reset, so the next onStart binds again.
      if (this.serviceBound) {
         this.unbindService(audioServiceConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }
      // Receivers are unregistered so a stopped screen no longer reacts to service or manager
      // broadcasts. onStart registers fresh ones.
      if (this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         this.audioServiceReceiver = null;
      }
      if (this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }
      if (this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }
      // The cached views are dropped and re-found later. The spinner is collapsed, and
      // refreshInProgress cleared, because a new load or expand shows it again.
      this.titleView = null;
      this.seekBar = null;
      this.hideRefreshSpinner();
   }

   /**
    * Bind to the audio service if not already bound, then register
    * broadcast receivers if not already registered.
    */
   @Override
   public void onStart() {
      super.onStart();
      // The player type is refreshed from PodcastPreferences on each start, so changes made
      // elsewhere take effect when the screen returns.
      this.playerType = PodcastPreferences
         .getPlayerType(this);
      /*
       * Bind to audio service if not already bound to service and not in
       * the middle of binding.
       */
      if (!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         final Intent startIntent = new Intent(
            "com.TorteTro.audio.action.START", null,
            this, AudioService.class);
         startIntent.putExtra("com.TorteTro.extra.PLAYER_TYPE", 0);
         this.bindService(startIntent, audioServiceConnection,
            Context.BIND_AUTO_CREATE);
      }
      /*
       * Start listening for playback events from audio service.
       */
      if (this.audioServiceReceiver == null) {
         // Receives playback state, now-playing text, position, track-change and error broadcasts.
         // The receiver itself ignores them all unless the service holds this playlist.
         final IntentFilter intentFilter = new IntentFilter(
            "com.TorteTro.broadcast.STATE_CHANGED");
         intentFilter.addAction(
            "com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction(
            "com.TorteTro.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.TorteTro.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.TorteTro.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver
            = new Audio461443.AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(
               this.audioServiceReceiver, intentFilter);
         }
      }
      // Receives the ringtone service's success and error broadcasts.
      if (this.setRingtoneReceiver == null) {
         final IntentFilter intentFilter
            = new IntentFilter(
            "com.TorteTro.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.TorteTro.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.setRingtoneReceiver
            = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(
               this.setRingtoneReceiver, intentFilter);
         }
      }
      // Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts.
      if (this.playlistManagerReceiver == null) {
         final IntentFilter intentFilter
            = new IntentFilter(
            "com.TorteTro.Audio461443.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction(
            "com.TorteTro.Audio461443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction(
            "com.TorteTro.Audio461443.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction(
            "com.TorteTro.Audio461443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction(
            "com.TorteTro.Audio461443.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver
            = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(
               this.playlistManagerReceiver, intentFilter);
         }
      }
      // The controls are refreshed at once. If the service is not connected yet, they reset to "no
      // track" until onServiceConnected calls this again.
      this.updateSeekBar();
   }

   /**
    * Start title blink.
    */
   private void startTitleBlink() {
      // Starts blinking the elapsed time, used while this playlist is paused.
      if (this.titleBlinker != null) {
         this.titleBlinker.start();
      }
   }

   /**
    * Stop title blink.
    */
   private void stopTitleBlink() {
      // The timer is stopped and the time made visible only once the time view has been looked up.
      if (this.titleBlinker != null) {
         if (this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * If current playlist is the one loaded in the audio service.
    *
    * @return True if current playlist is playing.
    */
   private boolean isCurrentPlaylistPlaying() {
      // True whenever the service holds a playlist that isSamePlaylist matches, whether it is
      // playing, paused or stopped. Most UI paths use it to decide whether service state belongs
      // to this screen.
      boolean playing = false;
      if (this.audioService != null) {
         if (this.playlist != null) {
            final Playlist svcPlaylist = this.audioService.getPlaylist();
            if (this.playlist.isSamePlaylist(svcPlaylist)) {
               playing = true;
            }
         }
      }
      return playing;
   }

   /**
    * Broadcast receiver retrieves updates from AudioService about change
    * of playback state.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         // All broadcasts are dropped while the service holds another playlist, so another
         // screen's playback never changes these controls.
         final String action = intent.getAction();
         if (!Audio461443.this.isCurrentPlaylistPlaying()) {
            return;
         }
         if ("com.TorteTro.broadcast.STATE_CHANGED".equals(action)) {
            // The STATE extra must hold a PlayerState constant name, because valueOf throws for
            // null or unknown text.
            final String stateString
               = intent.getStringExtra(
               "com.TorteTro.extra.STATE");
            intent.getIntExtra(
               "com.TorteTro.extra.PLAYER_TYPE", 0);
            final AudioService.PlayerState state
               = AudioService.PlayerState.valueOf(stateString);
            switch (state) {
               // Preparing shows the upcoming track's title, the pause button, zero progress and a
               // steady time label.
               case Preparing:
                  if (Audio461443.this.audioService != null) {
                     final String temp
                        = Audio461443.this.audioService
                        .getNowPlayingText();
                     Audio461443.this.setTrackTitle(temp);
                  }
                  Audio461443.this.updatePlayPauseButtons(true);
                  Audio461443.this.stopTitleBlink();
                  if (Audio461443.this.seekBar != null) {
                     Audio461443.this.seekBar.setProgress(0);
                  }
                  Audio461443.this.setCurrentTime("0:00");
                  break;
               case Stopped:
                  // Stopped may arrive after onStop dropped the seek bar, so the bar is looked up
                  // again. The title is cleared unless it already shows no_track.
                  if (Audio461443.this.seekBar == null) {
                     Audio461443.this.seekBar = (SeekBar) Audio461443.this.findViewById(R.id.seekbar);
                  }
                  if (Audio461443.this.seekBar != null) {
                     Audio461443.this.seekBar.setProgress(0);
                  }
                  Audio461443.this.setCurrentTime("0:00");
                  Audio461443.this.updatePlayPauseButtons(false);
                  Audio461443.this.stopTitleBlink();
                  if (Audio461443.this.statusText != null) {
                     if (!Audio461443.this.statusText.equals(
                        Audio461443.this
                           .getString(R.string.no_track))) {
                        Audio461443.this.setTrackTitle("");
                     }
                  }
                  break;
               case Playing:
                  // Playing refreshes the whole control set through updateSeekBar, which also
                  // restarts the progress runnable.
                  Audio461443.this.updateSeekBar();
                  Audio461443.this.updatePlayPauseButtons(true);
                  Audio461443.this.stopTitleBlink();
                  break;
               case Paused:
                  Audio461443.this.updatePlayPauseButtons(false);
                  Audio461443.this.startTitleBlink();
                  break;
               default:
                  break;
            }
            // After any state change the rows are redrawn so each row's play or pause marker
            // follows the service.
            final RecyclerView.Adapter adapter
               = Audio461443.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.TorteTro.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates move the bar and label only while a seek bar is cached.
            if (Audio461443.this.seekBar != null) {
               final int pos = intent.getIntExtra(
                  "com.TorteTro.extra.SEEK_POSITION", 0);
               Audio461443.this.seekBar.setProgress(pos);
               Audio461443.this.setCurrentTime(TimeFormatter.format(pos));
            }
         } else if ("com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text
               = intent.getStringExtra(
               "com.TorteTro.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no_track text. While the service is stopped, real text is
            // replaced by an empty title unless the title already shows no_track. Example: stopped
            // with title "Song", a new text "Next" blanks the title.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else if (Audio461443.this.audioService != null
                  && Audio461443.this.audioService.getState()
                  == AudioService.PlayerState.Stopped) {
               if (Audio461443.this.statusText != null
                  && !Audio461443.this.statusText.equals(getString(R.string.no_track))) {
                  text = "";
               }
            }
            Audio461443.this.setTrackTitle(text);
         } else if ("com.TorteTro.broadcast.TRACK_CHANGED".equals(action)) {
            // nothing to do
         } else if ("com.TorteTro.broadcast.ERROR".equals(action)) {
            // An error message replaces the title, and updateSeekBar keeps it until no_track or no
            // text is shown again.
            final String message = intent.getStringExtra(
               "com.TorteTro.extra.ERROR_MESSAGE");
            if (message != null) {
               Audio461443.this.setTrackTitle(message);
            }
         }
      }
   }

   /**
    * Set ringtone service receiver.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         // Only the action is read; neither a success nor an error broadcast changes anything on
         // this screen.
         final String action = intent.getAction();
         if (!"com.TorteTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.TorteTro.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Playlist manager receiver.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         // playlistMatches is false when there is no service or the service holds a different
         // playlist (&& binds tighter than ||). A service with no playlist counts as a match, so
         // it receives the loaded list.
         boolean playlistMatches = true;
         if ("com.TorteTro.Audio461443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
            action)) {
            if (Audio461443.this.audioService == null
               || Audio461443.this.audioService.getPlaylist() != null
               && !Audio461443.this.audioService.getPlaylist().isSamePlaylist(Audio461443.this.playlist)) {
               playlistMatches = false;
            }
            final Playlist.RepeatMode repeatMode = Audio461443.this.getRepeatMode();
            final Playlist.ShuffleMode playlistMode = Audio461443.this.getPlaylistMode();
            // The loaded list comes from the manager's static getLastPlaylist. The stored modes
            // replace the file's, so the user's last choice wins.
            final Playlist loaded = Audio461443_PlaylistManager.getLastPlaylist();
            if (loaded != null) {
               Audio461443.this.playlist = loaded;
               Audio461443.this.playlist.repeatMode = repeatMode;
               Audio461443.this.playlist.shuffleMode = playlistMode;
               // syncServicePlaylist may already hand the playlist to the service. When
               // playlistMatches holds, it is set once more below and startPosition is reset.
               Audio461443.this.syncServicePlaylist(Audio461443.this.playlist);
               Audio461443.this.refreshAdapter();
               Audio461443.this.updateShuffleIndicatorAndRepeat();
               // The list is saved back after installing, so the file carries the stored modes and
               // current state.
               Audio461443.this.savePlaylist();
               if (playlistMatches) {
                  Audio461443.this.audioService.setPlaylist(Audio461443.this.playlist);
                  Audio461443.this.audioService.startPosition = 0;
               }
               Audio461443.this.updateSeekBar();
               // After the swap, a paused service on this playlist shows the blinking time again,
               // as onServiceConnected would.
               if (Audio461443.this.audioService != null
                  && Audio461443.this.isCurrentPlaylistPlaying()
                  && Audio461443.this.audioService.getState()
                  == AudioService.PlayerState.Paused) {
                  Audio461443.this.startTitleBlink();
               }
            }
         } else if ("com.TorteTro.Audio461443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
            action)) {
            // A missing or too-old file starts a full expansion. PLAYLIST_EXPANDED then delivers
            // the list.
            Audio461443.this.expandPlaylist();
         } else if ("com.TorteTro.Audio461443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
            action)) {
            // Same install steps as for a loaded list, minus the save, since expandPlaylist asked
            // the manager to save after expanding. The spinner is hidden whether or not a list
            // arrived.
            if (Audio461443.this.audioService == null
               || Audio461443.this.audioService.getPlaylist() != null
               && !Audio461443.this.audioService.getPlaylist().isSamePlaylist(Audio461443.this.playlist)) {
               playlistMatches = false;
            }
            final Playlist.RepeatMode repeatMode = Audio461443.this.getRepeatMode();
            final Playlist.ShuffleMode playlistMode = Audio461443.this.getPlaylistMode();
            final Playlist expanded = Audio461443_PlaylistManager.getLastPlaylist();
            if (expanded != null) {
               Audio461443.this.playlist = expanded;
               Audio461443.this.playlist.repeatMode = repeatMode;
               Audio461443.this.playlist.shuffleMode = playlistMode;
               Audio461443.this.syncServicePlaylist(Audio461443.this.playlist);
               Audio461443.this.refreshAdapter();
               Audio461443.this.updateShuffleIndicatorAndRepeat();
               if (playlistMatches) {
                  Audio461443.this.audioService.setPlaylist(Audio461443.this.playlist);
                  Audio461443.this.audioService.startPosition = 0;
               }
            }
            Audio461443.this.hideRefreshSpinner();
         } else if (!"com.TorteTro.Audio461443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
            action)
            && "com.TorteTro.Audio461443.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING hides the
            // spinner; other statuses and the SAVED broadcast change nothing.
            final String status = intent.getStringExtra(
               "com.TorteTro.PlaylistManager.extra.STATUS");
            if (status != null) {
               final PlaylistStatus playlistStatus
                  = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_EXPANDING:
                     Audio461443.this.hideRefreshSpinner();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Current playlist.
    */
   private Playlist playlist;

   /**
    * Local broadcast manager.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Task that syncs playlist items with the audio cache.
    */
   private Audio461443.CacheSyncTask cacheSyncTask;

   /**
    * Syncs the cache state of playlist items with the audio cache service.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Audio461443.
       */
      Audio461443 activity;

      @Override
      protected void onCancelled() {

      }

      @Override
      protected Object doInBackground(final Object[] params) {
         // Walks the playlist and reconciles each cache record with the files on disk and with the
         // service. It returns whether anything changed, and onPostExecute redraws the rows on
         // true.
         boolean changed = false;
         if (activity.playlist != null && activity.audioCacheService != null) {
            // When the cache may not be used, fileExists stays false, so every item marked
            // downloaded is reset to not downloaded and DOWNLOADED states become NONE.
            boolean allowCache = NetworkState.canUseCache();
            boolean cacheDownloadEnabled = NetworkState.isConnected();
            if (activity.audioService != null) {
               final Playlist svcPlaylist
                  = activity.audioService.getPlaylist();
               // Outside this playlist, the playing item is compared against AudioItem.empty(), so
               // no row here takes the service's state.
               final boolean playlistMatches
                  = activity.playlist.isSamePlaylist(svcPlaylist);
               final AudioItem svcItem;
               if (playlistMatches) {
                  svcItem = activity.audioService.getCurrentItem();
               } else {
                  svcItem = AudioItem.empty();
               }
               final int size = activity.playlist.size();
               changed = false;
               // Cancellation is checked before each item, so the cancel in onStop ends the walk
               // early.
               for (int index = 0; index < size; ++index) {
                  if (isCancelled()) {
                     break;
                  }
                  final AudioItem audioItem
                     = activity.playlist.getItem(index);
                  if (audioItem != null) {
                     final String url = audioItem.uri;
                     final boolean matches = audioItem.isSameTrack(svcItem);
                     if (activity.audioCacheService.hasItem(url)) {
                        final CacheItem it
                           = activity.audioCacheService.getItem(url);
                        // A downloaded flag without a file on disk is cleared. A DOWNLOADED state
                        // without the flag is confirmed if the file exists and reset to NONE
                        // otherwise.
                        if (it.downloaded) {
                           boolean fileExists = false;
                           if (allowCache && activity.audioCacheService != null) {
                              if (it.fileName != null) {
                                 if (it.fileName.length() > 0) {
                                    final String path = activity.audioCacheService.getFilePath(it.fileName);
                                    final File fd = new File(path);
                                    fileExists = fd.exists();
                                 }
                              }
                           }
                           if (!fileExists) {
                              activity.audioCacheService.setDownloaded(url, false);
                              changed = true;
                           }
                        } else if (it.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean fileExists = false;
                           if (allowCache && activity.audioCacheService != null) {
                              if (it.fileName != null) {
                                 if (it.fileName.length() > 0) {
                                    final String path = activity.audioCacheService.getFilePath(it.fileName);
                                    final File fd = new File(path);
                                    fileExists = fd.exists();
                                 }
                              }
                           }
                           if (fileExists) {
                              activity.audioCacheService.setDownloaded(url, true);
                           } else {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        final CacheItem.CacheState status = it.state;
                        // While connected, queued items are re-queued if downloadable and not live
                        // streams. Otherwise PLAYING or STREAMING left on a row that is not the
                        // service's current track is turned into STOPPED.
                        if (cacheDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                           if (audioItem.isDownloadable()) {
                              // Don't download a live stream
                              if (!audioItem.type.isLiveStream()) {
                                 activity.audioCacheService.queueDownload(audioItem.uri);
                              }
                           }
                        } else {
                           if (status == CacheItem.CacheState.PLAYING
                              || status == CacheItem.CacheState.STREAMING) {
                              if (!playlistMatches || !matches) {
                                 activity.audioCacheService.setStatus(url,
                                    CacheItem.CacheState.STOPPED);
                                 changed = true;
                              }
                           }
                        }
                     }
                     // The service's current track gets STREAMING, PLAYING or PAUSED from the live
                     // player. A stopped player leaves its recorded state alone.
                     if (playlistMatches && matches) {
                        CacheItem.CacheState curState = CacheItem.CacheState.NONE;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              curState = CacheItem.CacheState.STREAMING;
                           } else {
                              curState = CacheItem.CacheState.PLAYING;
                           }
                        } else if (activity.audioService.isPaused()) {
                           curState = CacheItem.CacheState.PAUSED;
                        }
                        if (curState != CacheItem.CacheState.NONE) {
                           activity.audioCacheService.setStatus(
                              url, curState);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service only the file checks run; play states are left as recorded.
               final int size = activity.playlist.size();
               changed = false;
               for (int index = 0; index < size; ++index) {
                  /*
                   * Check for job cancelled.
                   */
                  if (isCancelled()) {
                     break;
                  }
                  final AudioItem audioItem = activity.playlist.getItem(index);
                  if (audioItem != null) {
                     final String url = audioItem.uri;
                     if (activity.audioCacheService.hasItem(url)) {
                        final CacheItem it
                           = activity.audioCacheService.getItem(url);
                        if (it.downloaded) {
                           boolean fileExists = false;
                           if (allowCache && activity.audioCacheService != null) {
                              if (it.fileName != null) {
                                 if (it.fileName.length() > 0) {
                                    final String path = activity.audioCacheService.getFilePath(it.fileName);
                                    final File fd = new File(path);
                                    fileExists = fd.exists();
                                 }
                              }
                           }
                           if (!fileExists) {
                              activity.audioCacheService.setDownloaded(url, false);
                              changed = true;
                           }
                        } else if (it.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean fileExists = false;
                           if (allowCache && activity.audioCacheService != null) {
                              if (it.fileName != null) {
                                 if (it.fileName.length() > 0) {
                                    final String path = activity.audioCacheService.getFilePath(it.fileName);
                                    final File fd = new File(path);
                                    fileExists = fd.exists();
                                 }
                              }
                           }
                           if (fileExists) {
                              activity.audioCacheService.setDownloaded(url, true);
                           } else {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         } else {
            if (activity.playlist != null) {
               final AudioCacheService cacheService = activity.audioCacheService;
            }
         }
         return changed;
      }

      @Override
      protected void onPostExecute(final Object result) {
         // The boolean from doInBackground arrives boxed. A cancelled task or an unchanged cache
         // leaves the rows as they are.
         final Boolean changed = (Boolean) result;
         if (!isCancelled()) {
            if (changed) {
               if (activity.recyclerView != null) {
                  final RecyclerView.Adapter adapter
                     = activity.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
      }
   }

   /**
    * Show the refresh spinner, or remember to show it once the menu is ready.
    */
   private void setRefreshSpinnerVisible() {
      // With the menu ready, the refresh item's action view expands at once. Before that, the
      // request is remembered and onCreateOptionsMenu applies it.
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         this.refreshInProgress = false;
      } else {
         this.refreshInProgress = true;
      }
   }

   /**
    * Hide the refresh spinner.
    */
   private void hideRefreshSpinner() {
      // Collapses the spinner if the menu item exists and always clears the deferred request, so a
      // later onCreateOptionsMenu does not reopen it.
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      this.refreshInProgress = false;
   }

   /**
    * Audio cache service receiver.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      /**
       * The body is empty, so an instance would ignore every broadcast.
       */
      @Override
      public void onReceive(final Context context, final Intent intent) {
      }

   }

   /**
    * Get analytics event name.
    *
    * @return Event name.
    */
   private static String getAnalyticsEventName() {
      // Returns "audio_event", the lowercased category with a suffix.
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * The visibility the next blink tick will apply. Starting false means the first tick hides the
    * time.
    */
   private boolean blinkVisible = false;
}
