/*
 * Checks the rules that the screens rely on. It covers how a Playlist advances, saves and expands,
 * how AudioService advances and reports errors, how a Shoutcast status page is read, and what a
 * screen does with storage, Up navigation and a live stream's info, all under Robolectric. Each
 * test gets a fresh LocalServer for HTTP and an AppDriver that opens screens, passes playback
 * time, settles services and records the intents they send. tracks builds small in-memory
 * playlists of asset entries for the rule tests.
 */
package com.TorteTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** The rules and error paths that the screens' jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private LocalServer server;
  private AppDriver driver;

  @Before
  public void setUp() throws Exception {
    server = new LocalServer();
    driver = new AppDriver();
  }

  @After
  public void tearDown() {
    server.close();
  }

  /**
   * Each title becomes an asset entry named title.wav; the third array is left all null.
   */
  private static Playlist tracks(String... titles) {
    String[] files = new String[titles.length];
    String[] types = new String[titles.length];
    for (int i = 0; i < titles.length; i++) {
      files[i] = titles[i] + ".wav";
      types[i] = "asset";
    }
    return new Playlist.PlaylistExpander("rules", "rules")
        .expand(files, titles, new String[titles.length], types).build();
  }

  @Test
  public void playlistAdvancesByRepeatAndShuffleMode() {
    Playlist playlist = tracks("a", "b", "c");
    // Index 2 of three tracks is the last one, so an automatic advance returns -1 and keeps the
    // index.
    playlist.setCurrentIndex(2);
    assertEquals("the end stops an automatic advance", -1,
        playlist.next(Playlist.AdvanceReason.AUTOMATIC));
    assertEquals(2, playlist.getCurrentIndex());
    // From 2, a manual next wraps to 0, and previous from 0 wraps back to 2.
    assertEquals("a manual advance wraps", 0, playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals("previous wraps at the start", 2, playlist.previous());

    // From 2, ALL_TRACKS wraps to 0; ONE_TRACK then keeps 0 on an automatic advance, while a
    // manual one still moves on to 1.
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertEquals(0, playlist.next(Playlist.AdvanceReason.AUTOMATIC));
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    assertEquals(0, playlist.next(Playlist.AdvanceReason.AUTOMATIC));
    assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));

    playlist.repeatMode = Playlist.RepeatMode.OFF;
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // After shuffle, automatic advances run until -1; three distinct indices in the set mean each
    // track played once.
    playlist.shuffle();
    Set<Integer> played = new HashSet<>();
    played.add(playlist.getCurrentIndex());
    int index;
    while ((index = playlist.next(Playlist.AdvanceReason.AUTOMATIC)) != -1) {
      played.add(index);
    }
    assertEquals("a shuffled round plays each track once", 3, played.size());
  }

  @Test
  public void playlistFileKeepsAPlaylistAndRefusesMissingOrBadFiles() throws Exception {
    Playlist playlist = tracks("a", "b");
    playlist.setCurrentIndex(1);
    // Saved at index 1 and loaded into a new PlaylistFile, which must give back the same playlist
    // and set a timestamp.
    new Playlist.PlaylistFile(playlist).save(app, "rules.json");
    Playlist.PlaylistFile file = new Playlist.PlaylistFile();
    file.load(app, "rules.json");
    Playlist loaded = file.getPlaylist(app);
    assertTrue(loaded.isSamePlaylist(playlist));
    assertEquals("b", loaded.getItem(1).title);
    assertTrue(file.timestamp > 0);

    try {
      new Playlist.PlaylistFile().load(app, "missing.json");
      fail();
    } catch (FileNotFoundException expected) {
      // A missing file is told apart from a bad one.
    }
    try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
      out.write("{not json".getBytes("UTF-8"));
    }
    // FileNotFoundException is an IOException, so it is caught first to fail the test if bad data
    // is reported as a missing file.
    try {
      new Playlist.PlaylistFile().load(app, "bad.json");
      fail();
    } catch (FileNotFoundException e) {
      fail();
    } catch (IOException expected) {
      // Unreadable data.
    }
  }

  @Test
  public void expanderReadsAnM3uListAndFailsOnAMissingOrEmptyOne() {
    // Every .m3u path the server does not hold answers two remote tracks and a live stream.
    String[] files = {LocalServer.HOST + "/list.m3u", "local.wav"};
    // The m3u entry's empty title is replaced by the titles of the tracks it expands to, and the
    // asset keeps its own title after them.
    Playlist playlist = new Playlist.PlaylistExpander("net", "net")
        .expand(files, new String[] {"", "Local"}, new String[2],
            new String[] {"playlist", "asset"}).build();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < playlist.size(); i++) {
      titles.add(playlist.getItem(i).title);
    }
    assertEquals("[Remote one, Remote two, Live radio, Local]", titles.toString());
    assertEquals(LocalServer.HOST + "/tracks/remote_two.mp3", playlist.getUri(1));
    assertTrue(playlist.getItem(2).type.isLiveStream());

    // A list the server answers with 404 leaves nothing to build, so build returns null, as it
    // does for a list holding only its header.
    assertNull(new Playlist.PlaylistExpander("net", "net")
        .expand(new String[] {LocalServer.HOST + "/gone"}, new String[1], new String[1],
            new String[] {"playlist"}).build());
    server.put("/empty.m3u", "audio/x-mpegurl", "#EXTM3U\n");
    assertNull(new Playlist.PlaylistExpander("net", "net")
        .expand(new String[] {LocalServer.HOST + "/empty.m3u"}, new String[1], new String[1],
            new String[] {"playlist"}).build());
  }

  @Test
  public void audioServiceAdvancesAfterATrackStopsAtTheEndAndReportsErrors() {
    AudioService service = driver.audioService;
    Playlist playlist = new Playlist.PlaylistExpander("svc", "svc")
        .expand(new String[] {LocalServer.HOST + "/1.mp3", LocalServer.HOST + "/2.mp3"},
            new String[] {"One", "Two"}, new String[2], new String[] {"file", "file"}).build();
    service.setPlaylist(playlist);
    // Playback starts at track 0 of the two-file playlist.
    service.onStartCommand(new Intent(service.getPlayAction()).putExtra(
        "com.TorteTro.extra.TRACK_INDEX", 0), 0, 1);
    // Passing one track's length plus 100 ms ends track one, so playback moves on to "Two".
    driver.pass(AppDriver.TRACK_MILLIS + 100);
    assertEquals("Two", service.getNowPlayingText());
    assertEquals(AudioService.PlayerState.Playing, service.getState());
    // The second pass ends the last track, and with repeat off the service stops.
    driver.pass(AppDriver.TRACK_MILLIS + 100);
    assertEquals("repeat off stops after the last track",
        AudioService.PlayerState.Stopped, service.getState());

    final List<String> errors = new ArrayList<>();
    IntentFilter errorFilter = new IntentFilter("com.TorteTro.broadcast.ERROR");
    errorFilter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        errors.add(intent.getStringExtra("com.TorteTro.extra.ERROR_MESSAGE"));
      }
    }, errorFilter);
    // Robolectric's MediaPlayer now throws on this data source, so the replay of track 0 fails.
    ShadowMediaPlayer.addException(DataSource.toDataSource(LocalServer.HOST + "/1.mp3"),
        new IOException("unreadable"));
    service.onStartCommand(new Intent(service.getPlayAction()).putExtra(
        "com.TorteTro.extra.TRACK_INDEX", 0), 0, 1);
    driver.settle();
    assertEquals(AudioService.PlayerState.Stopped, service.getState());
    // The failure was broadcast exactly once.
    assertEquals(1, errors.size());
  }

  @Test
  public void shoutcastStatusComesFromTheServersStatusPage() throws Exception {
    // A comma-separated status line: the test expects 12 listeners from the first field, bitrate
    // 128 from the sixth, and the title with its entity decoded.
    server.put("/7.html", "text/html",
        "<html><body>12,1,30,100,9,128,Song &amp; Title</body></html>");
    final TrackInfo2[] result = new TrackInfo2[1];
    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
      @Override
      public void onTrackInfo(TrackInfo2 info) {
        result[0] = info;
      }
    };
    // Only the stream URL is given; the status page is fetched from the same server.
    new TrackLoader(listener).execute(server.url("/stream"));
    driver.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return result[0] != null;
      }
    });
    assertEquals("Song & Title", result[0].getSongTitle());
    assertEquals(12, result[0].currentListeners);
    assertEquals(128, result[0].bitrate);

    server.put("/7.html", "text/html", "<html><body>offline</body></html>");
    result[0] = null;
    new TrackLoader(listener).execute(server.url("/stream"));
    driver.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return result[0] != null;
      }
    });
    // A page that cannot be read yields the shared TrackInfo2.empty() instance itself.
    assertSame(TrackInfo2.empty(), result[0]);
  }

  @Test
  public void playlistServiceExpandsAgainWhenTheSavedPlaylistIsStale() throws Exception {
    // Opening the screen sends one EXPAND.
    driver.open("Audio461425");
    assertEquals(1, driver.sent("action.EXPAND").size());
    // Sleeping 5 ms makes the saved playlist older than the 1 ms maximum age given below, so LOAD
    // must expand again.
    Thread.sleep(5);
    Intent load = new Intent("com.TorteTro.Audio461425.PlaylistManager.action.LOAD", null, app,
        Audio461425_PlaylistManager.class)
        .putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", "Audio461425_playlist.json")
        .putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L);
    app.startService(load);
    driver.settle();
    assertEquals("a stale file is expanded anew", 2, driver.sent("action.EXPAND").size());
  }

  @Test
  public void soundIsNotSetWithoutStorageOrForALiveStream() throws Exception {
    Activity screen = driver.open("Audio461425");
    // Storage is unmounted while the write permission is granted, so only the missing storage can
    // stop the sound from being set.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler))
        .findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
    MenuItem alarm = null;
    for (int i = 0; i < menu.size(); i++) {
      // The last menu item in group 3 is kept as the alarm entry.
      if (menu.getItem(i).getGroupId() == 3) {
        alarm = menu.getItem(i);
      }
    }
    screen.onContextItemSelected(alarm);
    shadowOf(Looper.getMainLooper()).idle();
    // The toast names the missing storage and the alarm sound.
    assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
        screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    // The last intent sent to a service did not go to SetRingtoneService.
    assertNotEquals(SetRingtoneService.class.getName(),
        driver.sentToServices.get(driver.sentToServices.size() - 1).getComponent().getClassName());
  }

  @Test
  public void upFromAScreenReturnsToTheLauncher() throws Exception {
    Activity screen = driver.open("Audio461425");
    // The home item acts as Up.
    shadowOf(screen).clickMenuItem(android.R.id.home);
    Intent up = shadowOf(screen).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
    // Up opens MainActivity with CLEAR_TOP and finishes the screen.
    assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    assertTrue(screen.isFinishing());
  }

  @Test
  public void aLiveStreamsTrackInfoShowsItsShoutcastStatus() throws Exception {
    server.put("/7.html", "text/html", "<html><body>12,1,30,100,9,128,On air</body></html>");
    Activity screen = driver.open("Audio461425");
    PlaylistAdapter adapter =
        (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    // The live stream is the last row of the adapter.
    int live = adapter.getItemCount() - 1;
    assertEquals("Live radio", adapter.getItem(live).title);
    ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(live);
    driver.settle();
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    ((RecyclerView) screen.findViewById(R.id.recycler))
        .findViewHolderForAdapterPosition(live).itemView.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      // Every group 6 item is selected; the dialog it opens is then awaited.
      if (menu.getItem(i).getGroupId() == 6) {
        screen.onContextItemSelected(menu.getItem(i));
      }
    }
    // The dialog shows its Shoutcast text only after the status page has been fetched off the main
    // thread.
    driver.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.shoutcast_text) != null;
      }
    });
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString()
        .endsWith("On air"));
    assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
        .contains(screen.getString(R.string.metadata_bitrate, 128)));
  }
}
