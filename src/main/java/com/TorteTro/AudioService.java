/*
 * onStartCommand turns each intent into play, pause, stop, next or previous. playTrack builds a
 * fresh MediaPlayer and prepares it asynchronously, onPrepared seeks and starts it, and
 * onCompletion asks the playlist for the next track. Every state change goes through setState,
 * which copies the state into the playlist, restarts the once-a-second position timer and
 * refreshes the notification. Playlist managers reach the running instance through the static
 * onPlaylistLoaded and onPlaylistExpanded, which let adopt either swap in a new playlist instance
 * or start a pending PLAY.
 */
package com.TorteTro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens hand it their playlist through the
 * binder (setPlaylist) and drive it with intents (see the ACTION_ constants); it reports through
 * local broadcasts (BROADCAST_ constants, category DEFAULT) and shows a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /**
   * Stopped also follows an error or the end of the last track. setState copies every value into
   * playlist.playerState.
   */
  public enum PlayerState { Stopped, Preparing, Playing, Paused }

  public static final String ACTION_START = "com.TorteTro.audio.action.START";
  public static final String ACTION_PLAY = "com.TorteTro.audio.action.PLAY";
  public static final String ACTION_PAUSE = "com.TorteTro.audio.action.PAUSE";
  public static final String ACTION_STOP = "com.TorteTro.audio.action.STOP";
  public static final String ACTION_NEXT = "com.TorteTro.audio.action.NEXT";
  public static final String ACTION_PREVIOUS = "com.TorteTro.audio.action.PREVIOUS";

  public static final String BROADCAST_STATE_CHANGED = "com.TorteTro.broadcast.STATE_CHANGED";
  public static final String BROADCAST_POSITION_CHANGED = "com.TorteTro.broadcast.POSITION_CHANGED";
  public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
      "com.TorteTro.broadcast.NOW_PLAYING_TEXT_CHANGED";
  public static final String BROADCAST_TRACK_CHANGED = "com.TorteTro.broadcast.TRACK_CHANGED";
  public static final String BROADCAST_ERROR = "com.TorteTro.broadcast.ERROR";

  public static final String EXTRA_TRACK_INDEX = "com.TorteTro.extra.TRACK_INDEX";
  public static final String EXTRA_PLAYER_TYPE = "com.TorteTro.extra.PLAYER_TYPE";
  public static final String EXTRA_PLAYLIST_ID = "com.TorteTro.extra.PLAYLIST_ID";
  public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.TorteTro.extra.PLAYLIST_LOAD_INTENT";
  public static final String EXTRA_STATE = "com.TorteTro.extra.STATE";
  public static final String EXTRA_SEEK_POSITION = "com.TorteTro.extra.SEEK_POSITION";
  public static final String EXTRA_NOW_PLAYING_TEXT = "com.TorteTro.extra.NOW_PLAYING_TEXT";
  public static final String EXTRA_ERROR_MESSAGE = "com.TorteTro.extra.ERROR_MESSAGE";

  private static final String CHANNEL_ID = "com.TorteTro.audio";
  private static final int NOTIFICATION_ID = 0x7A0D10;
  /**
   * Period of the POSITION_CHANGED broadcasts while playing.
   */
  private static final long POSITION_INTERVAL_MILLIS = 1000L;

  /** The running service, for the static playlist notifications. Main thread only. */
  private static AudioService instance;

  /** Where (ms) the next prepared track starts; cleared once used. */
  public int startPosition;
  /** When on, STOP keeps the stopped position in startPosition for the next play of that track. */
  private boolean autoResume;

  /**
   * Tied to the main looper, so the position timer and the posted adoptions run on the thread that
   * handles intents.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocalBroadcastManager broadcastManager;
  private Playlist playlist;
  private AudioItem currentItem;
  private MediaPlayer player;
  private PlayerState state = PlayerState.Stopped;
  /** The PLAYER_TYPE extra of the last START or PLAY, echoed in STATE_CHANGED. */
  private int playerType;
  /** Set while a PLAY for another playlist waits for that playlist to be loaded. */
  private String pendingPlaylistId;
  /**
   * -1 lets adopt fall back to the playlist's current track, or else to the first one.
   */
  private int pendingIndex = -1;

  private final Runnable positionUpdater = new Runnable() {
    @Override
    public void run() {
      // Stops rescheduling itself once the state is no longer Playing. setState also removes it
      // before posting it again, so only one chain runs.
      if (state == PlayerState.Playing) {
        broadcastPosition();
        handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
      }
    }
  };

  /** A playlist manager loaded a playlist: the service adopts it if it is the one it plays. */
  public static void onPlaylistLoaded(Playlist playlist) {
    adoptLater(playlist);
  }

  /** A playlist manager expanded a playlist: the service adopts it if it is the one it plays. */
  public static void onPlaylistExpanded(Playlist playlist) {
    adoptLater(playlist);
  }

  /**
   * Runs at once on the main thread and is posted there otherwise, because instance and the player
   * are touched only on that thread. instance is read when the task runs, so nothing happens if
   * the service is gone by then.
   */
  private static void adoptLater(final Playlist playlist) {
    Runnable adopt = new Runnable() {
      @Override
      public void run() {
        if (instance != null) {
          instance.adopt(playlist);
        }
      }
    };
    if (Looper.myLooper() == Looper.getMainLooper()) {
      adopt.run();
    } else {
      new Handler(Looper.getMainLooper()).post(adopt);
    }
  }

  /**
   * Takes a new instance of the playlist being played, keeping the current track. It is ignored
   * when empty, another playlist, or without the track being played.
   */
  private void adopt(Playlist newPlaylist) {
    // The same object is ignored as well, so a repeated notification does nothing.
    if (newPlaylist == null || newPlaylist == playlist || newPlaylist.size() == 0) {
      return;
    }
    // A pending PLAY takes priority over the rules below. Example: with pendingIndex -1 and a
    // current index of 2 in the new playlist, track 2 plays; with no current index, track 0 plays.
    if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
      playlist = newPlaylist;
      int index = pendingIndex;
      if (index == -1) {
        int current = newPlaylist.getCurrentIndex();
        index = current != -1 ? current : 0;
      }
      pendingPlaylistId = null;
      pendingIndex = -1;
      playTrack(index);
      return;
    }
    if (playlist == null || !playlist.isSamePlaylist(newPlaylist)) {
      return;
    }
    if (currentItem != null) {
      // The current track is looked up in the new instance. When it is missing there, the old
      // instance is kept.
      int index = newPlaylist.indexOf(currentItem);
      if (index == -1) {
        return;
      }
      newPlaylist.setCurrentIndex(index);
    }
    // The new instance takes the service's state, just as setState would have given it.
    newPlaylist.playerState = state;
    playlist = newPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    // An intent without an action does nothing. START_NOT_STICKY keeps the system from restarting
    // the service after it is killed.
    if (action == null) {
      return START_NOT_STICKY;
    }
    // playerType changes only when the extra is present, so later intents without it keep the last
    // value.
    if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
    }
    if (ACTION_PLAY.equals(action)) {
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      // Without both PLAYLIST_ID and PLAYLIST_LOAD_INTENT, or when the id matches the held
      // playlist, the index is played on the held playlist.
      if (playlistId != null && loadIntent != null
          && (playlist == null || !playlistId.equals(playlist.id))) {
        // The track belongs to a playlist the service does not hold: it is played once the
        // playlist manager has loaded it (onPlaylistLoaded).
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        try {
          loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
          // When the load intent has been cancelled, nothing plays and no PLAY stays pending.
          pendingPlaylistId = null;
        }
      } else {
        play(index);
      }
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_NEXT.equals(action)) {
      if (playlist != null) {
        // When next returns -1, the current track is left alone.
        int index = playlist.next(Playlist.AdvanceReason.MANUAL);
        if (index != -1) {
          playTrack(index);
        }
      }
    } else if (ACTION_PREVIOUS.equals(action)) {
      if (playlist != null) {
        int index = playlist.previous();
        if (index != -1) {
          playTrack(index);
        }
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacks(positionUpdater);
    releasePlayer();
    // instance is cleared only if it still points to this service, so a newer service is not
    // unset.
    if (instance == this) {
      instance = null;
    }
    stopForeground(true);
    super.onDestroy();
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public void setAutoResume(boolean autoResume) {
    this.autoResume = autoResume;
  }

  public PlayerState getState() {
    return state;
  }

  public boolean isStopped() {
    return state == PlayerState.Stopped;
  }

  public boolean isPaused() {
    return state == PlayerState.Paused;
  }

  public boolean isPlaying() {
    return state == PlayerState.Playing;
  }

  /** A track is loaded (preparing, playing or paused). */
  public boolean hasTrack() {
    return currentItem != null && state != PlayerState.Stopped;
  }

  /** The loaded track comes from the network rather than from the app's assets. */
  public boolean isStreaming() {
    return hasTrack() && !currentItem.isAsset();
  }

  /** The track last played; it stays after a stop. */
  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public String getNowPlayingText() {
    return currentItem != null && currentItem.title != null ? currentItem.title : "";
  }

  /** Milliseconds, or -1 when unknown. */
  public int getDuration() {
    // Preparing does not count as prepared, so the result is -1 until onPrepared has run.
    return isPrepared() ? player.getDuration() : -1;
  }

  /** Milliseconds, or -1 when unknown. */
  public int getCurrentPosition() {
    return isPrepared() ? player.getCurrentPosition() : -1;
  }

  public void seekTo(int millis) {
    if (isPrepared()) {
      player.seekTo(millis);
      // The player reports the new position only once the seek completes.
      broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
    } else if (state == PlayerState.Preparing) {
      // onPrepared applies this once the player is ready. A seek while stopped is dropped.
      startPosition = millis;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    // Without a playlist, OFF is reported and setRepeatMode does nothing.
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /**
   * Playing or Paused only: before onPrepared has run, the player cannot report a duration or a
   * position.
   */
  private boolean isPrepared() {
    return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
  }

  /**
   * PLAY: resumes when paused on the requested track (or when none is named), keeps a track that
   * is already starting or playing, and otherwise plays the track at index (the playlist's
   * current one, or the first, when index is -1).
   */
  private void play(int index) {
    if (playlist == null || playlist.size() == 0) {
      return;
    }
    AudioItem requested = playlist.getItem(index);
    // When getItem returns null, the request counts as naming the current track.
    boolean sameTrack = requested == null || AudioItem.areSame(requested, currentItem);
    // Example: paused on track 2, a PLAY naming track 2 or no track resumes the same player
    // without preparing again, while a PLAY for track 5 goes to playTrack(5).
    if (sameTrack && state == PlayerState.Paused) {
      player.start();
      setState(PlayerState.Playing);
    } else if (sameTrack && currentItem != null
        && (state == PlayerState.Playing || state == PlayerState.Preparing)) {
      return;
    } else if (requested != null) {
      playTrack(index);
    } else {
      // Reached only when no track is named and nothing is playing, preparing or paused: the
      // playlist's current track plays, or else the first one.
      int current = playlist.getCurrentIndex();
      playTrack(current != -1 ? current : 0);
    }
  }

  private void playTrack(int index) {
    // An invalid index is ignored and leaves the current player running.
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    playlist.setCurrentIndex(index);
    AudioItem item = playlist.getItem(index);
    if (!AudioItem.areSame(item, currentItem)) {
      // startPosition survives only when the same track plays again, which is how an autoResume
      // STOP resumes at the saved position.
      startPosition = 0;
    }
    // The old player is released before the new one exists. The mp != player checks also reject
    // any late callback from it.
    releasePlayer();
    currentItem = item;
    player = new MediaPlayer();
    player.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build());
    // Holds a partial wake lock while playing, so playback continues with the screen off.
    player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (item.isAsset()) {
        String folder = playlist.folder;
        // Asset uris are relative to the playlist folder: folder music with uri a.mp3 opens
        // music/a.mp3.
        AssetFileDescriptor afd = getAssets().openFd(
            folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        try {
          player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
          closeQuietly(afd);
        }
      } else {
        player.setDataSource(item.uri);
      }
      // The state and broadcasts come before prepareAsync, so listeners see Preparing and the new
      // track before onPrepared can report Playing.
      setState(PlayerState.Preparing);
      broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
      broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
          .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      // A source that cannot be opened or set ends in Stopped with an ERROR broadcast.
      fail();
    }
  }

  private void pause() {
    // Works only from Playing; a PAUSE while preparing is ignored.
    if (state == PlayerState.Playing) {
      player.pause();
      setState(PlayerState.Paused);
    }
  }

  private void stop() {
    // With autoResume, the position is kept for the next play of this track. currentItem also
    // stays, so playTrack can tell that the same track is playing again.
    if (autoResume && isPrepared()) {
      startPosition = player.getCurrentPosition();
    }
    releasePlayer();
    setState(PlayerState.Stopped);
    stopSelf();
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Ignores callbacks from a player that has since been replaced or released.
    if (mp != player) {
      return;
    }
    // Example: a STOP at 42000 ms with autoResume, followed by a PLAY of the same track, seeks to
    // 42000 here. The value is then cleared, so the next track starts at 0.
    if (startPosition > 0) {
      mp.seekTo(startPosition);
    }
    startPosition = 0;
    mp.start();
    setState(PlayerState.Playing);
  }

  /** Advances automatically: the repeat mode decides whether another track follows. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    if (mp != player) {
      return;
    }
    // With no playlist, or when next returns -1 under the repeat mode, playback ends in Stopped
    // without stopSelf, so the service stays started.
    int index = playlist != null ? playlist.next(Playlist.AdvanceReason.AUTOMATIC) : -1;
    if (index != -1) {
      playTrack(index);
    } else {
      releasePlayer();
      setState(PlayerState.Stopped);
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    if (mp == player) {
      fail();
    }
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  private void fail() {
    releasePlayer();
    setState(PlayerState.Stopped);
    // The track is named by its title, or by its uri when the title is empty.
    String name = currentItem != null ? currentItem.toString() : "";
    broadcast(new Intent(BROADCAST_ERROR)
        .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_error_playing, name)));
  }

  /** The player keeps its own copy of the descriptor, so a failed close does not stop playback. */
  private static void closeQuietly(AssetFileDescriptor afd) {
    try {
      afd.close();
    } catch (IOException | RuntimeException e) {
      // Nothing more to release.
    }
  }

  private void releasePlayer() {
    if (player != null) {
      // player is set to null, so isPrepared and the callback checks treat it as gone.
      player.release();
      player = null;
    }
  }

  private void setState(PlayerState newState) {
    state = newState;
    // Every change reaches playlist.playerState, the timer, the notification and a STATE_CHANGED
    // broadcast, in that order.
    if (playlist != null) {
      playlist.playerState = newState;
    }
    handler.removeCallbacks(positionUpdater);
    if (newState == PlayerState.Playing) {
      handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
    }
    updateNotification();
    broadcast(new Intent(BROADCAST_STATE_CHANGED)
        .putExtra(EXTRA_STATE, newState.name())
        .putExtra(EXTRA_PLAYER_TYPE, playerType));
  }

  private void broadcastPosition() {
    int position = getCurrentPosition();
    // The -1 returned while unprepared is never broadcast.
    if (position != -1) {
      broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }
  }

  private void broadcast(Intent intent) {
    // Receivers must list category DEFAULT in their filters, because a filter matches only an
    // intent all of whose categories it contains.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  /** Ongoing while preparing or playing, dismissable while paused, gone when stopped. */
  private void updateNotification() {
    // Stopped removes the notification and leaves the foreground.
    if (state == PlayerState.Stopped) {
      stopForeground(true);
      return;
    }
    NotificationManager manager = (NotificationManager) getSystemService(
        Context.NOTIFICATION_SERVICE);
    // Channels exist only from Android O on. Creating a channel that already exists only updates
    // its name.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
          getString(R.string.audio_service_notification_channel),
          NotificationManager.IMPORTANCE_LOW));
    }
    // A tap opens the playlist's owner screen when the playlist names one, and the app's launch
    // screen otherwise.
    Intent screen = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (playlist != null && playlist.ownerClassName != null) {
      screen = new Intent().setClassName(this, playlist.ownerClassName);
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_audio)
        .setContentTitle(getNowPlayingText())
        .setContentText(playlist != null && playlist.title != null ? playlist.title : "")
        .setOngoing(state != PlayerState.Paused)
        .setOnlyAlertOnce(true);
    if (screen != null) {
      // NEW_TASK is needed to start an activity from a service. SINGLE_TOP reuses the screen when
      // it is already on top.
      screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    Notification notification = builder.build();
    if (state == PlayerState.Paused) {
      // Paused leaves the foreground but keeps the notification, which the user can then dismiss.
      // The other states keep the service in the foreground.
      stopForeground(false);
      manager.notify(NOTIFICATION_ID, notification);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
  }
}
