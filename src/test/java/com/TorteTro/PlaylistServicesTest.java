/*
 * Runs the same three checks against each playlist service class listed in services(), driving it
 * as its screen would. Each check builds an intent under the service's own action prefix, runs the
 * service's handler directly and reads back the last local broadcast it sent. Everything
 * service-specific is found by reflection from the class alone: the prefix from its one static
 * String getter, the shared playlist through its static getter and setter, and the stored status
 * from the preferences named after the prefix. start must run first, since it resets the broadcast
 * singleton, clears the shared playlist and registers the receiver that send reads.
 */
package com.TorteTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The playlist services whose screens are absent load, expand and save on their own
 * intents, each under its own action prefix, answering with local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistServicesTest {
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> services() {
    List<Object[]> services = new ArrayList<>();
    for (String name : Arrays.asList("Audioplayer_1582236328_465c5a68a1_PlaylistManager",
        "Audioplayer_1582324044_e5aa3f0a91_PlaylistManager",
        "Audioplayer_1586020054_f76036c6b6_PlaylistManager",
        "Audioplayer_1589319704_5fa2016ea1_PlaylistManager",
        "Audioplayer_1589325766_23f261f454_PlaylistManager",
        "Audioplayer_1589330845_3a12e74eee_PlaylistManager",
        "Audioplayer_1616017031_137fbbe064_PlaylistManager",
        "PlaylistManager",
        "AudioplayerPlaylistManager")) {
      services.add(new Object[] {name});
    }
    return services;
  }

  /**
   * Extras use this one fixed prefix for every service, while actions, broadcasts and preferences
   * use the service's own prefix.
   */
  private static final String EXTRA = "com.TorteTro.PlaylistManager.extra.";
  /**
   * Saved to and loaded from the application's files directory.
   */
  private static final String FILE = "service_playlist.json";
  private static final String ID = "service/playlist";

  private final Application app = RuntimeEnvironment.getApplication();
  private final Class<?> serviceClass;
  /**
   * Every broadcast the receiver registered in start has caught, in arrival order; send returns
   * the last one added.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private LocalServer server;
  /** The service's own prefix of actions, broadcasts and preferences, from its static getter. */
  private String prefix;

  public PlaylistServicesTest(String service) throws Exception {
    // An unknown name throws here, so every test of that parameter fails before start runs.
    serviceClass = Class.forName("com.TorteTro." + service);
  }

  @Before
  public void start() throws Exception {
    // The broadcast manager is a process-wide singleton. Clearing it makes getInstance build a
    // fresh one on this test's application, so receivers from earlier tests are not called.
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
    server = new LocalServer();
    prefix = (String) staticMethod(String.class).invoke(null);
    // The shared playlist is static, so it would otherwise carry over from the previous test.
    setSharedPlaylist(null);
    IntentFilter filter = new IntentFilter();
    // An intent with categories matches only a filter listing all of them. Adding DEFAULT lets
    // broadcasts marked with it through; those with no category match anyway.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
        "PLAYLIST_SAVED", "ERROR")) {
      filter.addAction(prefix + "broadcast." + name);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  @After
  public void stop() {
    server.close();
  }

  @Test
  public void expandBuildsThePlaylistFromTheArraysWithRemoteEntriesExpanded() throws Exception {
    // AudioService is given this same object before the expand, so the assertSame below checks
    // that it ends up holding the very playlist the service shares, not an equal copy.
    setSharedPlaylist(new Playlist.PlaylistExpander(ID, "Service playlist").build());
    ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    audio.get().setPlaylist(sharedPlaylist());
    Intent expanded = send(new Intent(prefix + "action.EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio461425_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio461425_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio461425_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio461425_track_types));
    assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
    assertEquals(ID, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(PlaylistStatus.EXPANDED, storedStatus());
    Playlist playlist = sharedPlaylist();
    // The arrays give four entries unexpanded, with High tone at index 2 (see the save test), so
    // the .m3u entry can only be the fourth. LocalServer's default answer replaces it with three,
    // giving 3 + 3 = 6, with Remote one at index 3 and the second remote track at 4.
    assertEquals(6, playlist.size());
    assertEquals("Low tone", playlist.getItem(0).title);
    assertEquals("Remote one", playlist.getItem(3).title);
    assertEquals(LocalServer.HOST + "/tracks/remote_two.mp3", playlist.getUri(4));
    assertSame("AudioService takes the expanded playlist", playlist, audio.get().getPlaylist());
    audio.destroy();
  }

  @Test
  public void saveWritesTheFileAndLoadReadsItBackFresh() throws Exception {
    setSharedPlaylist(new Playlist.PlaylistExpander(ID, "Service playlist")
        .addTracks(app, R.array.Audio461425_track_files, R.array.Audio461425_track_titles,
            R.array.Audio461425_track_descriptions, R.array.Audio461425_track_types)
        .build());
    // The playlist was built by addTracks without expansion, so the file holds the four array
    // entries.
    Intent saved = send(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
    assertEquals(prefix + "broadcast.PLAYLIST_SAVED", saved.getAction());
    assertEquals(FILE, saved.getStringExtra(EXTRA + "FILENAME"));
    assertTrue(new File(app.getFilesDir(), FILE).isFile());
    assertEquals(PlaylistStatus.SAVED, storedStatus());

    // With the shared playlist cleared, the loaded playlist can only come from the file.
    setSharedPlaylist(null);
    Intent loaded = send(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
    assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
    assertEquals(ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(PlaylistStatus.FRESH, storedStatus());
    assertEquals(4, sharedPlaylist().size());
    assertEquals("High tone", sharedPlaylist().getItem(2).title);
  }

  @Test
  public void loadReportsAMissingOrStaleFileAsNotLoaded() throws Exception {
    // Nothing has saved the file in this test yet, so the first load finds nothing.
    Intent missing = send(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
    assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
    assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.NOT_FOUND, storedStatus());

    setSharedPlaylist(new Playlist.PlaylistExpander(ID, "Service playlist").build());
    send(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
    File file = new File(app.getFilesDir(), FILE);
    String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    // Backdates the saved timestamp to 1000 ms after the epoch. The pattern needs the JSON written
    // with no space after the colon, or nothing is replaced.
    Files.write(file.toPath(),
        json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes(StandardCharsets.UTF_8));
    setSharedPlaylist(null);
    Intent stale = send(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
    assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
    assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.STALE, storedStatus());
    // A stale file is reported, not loaded: the shared playlist stays null.
    assertNull(sharedPlaylist());
  }

  /** Hands the intent to a new instance of the service as AppDriver does; returns its answer. */
  private Intent send(Intent intent) throws Exception {
    // setClass makes the intent name the service class under test as its component.
    intent.setClass(app, serviceClass);
    @SuppressWarnings("unchecked")
    IntentService service = Robolectric
        .buildService((Class<? extends IntentService>) serviceClass, intent).create().get();
    // onHandleIntent is protected and declared on IntentService. Invoking that Method still
    // dispatches to the service's override, running it on the test thread.
    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    int before = broadcasts.size();
    handle.invoke(service, intent);
    // Local broadcasts are delivered through a handler on the main looper, so it is idled before
    // the receiver's list is read.
    shadowOf(Looper.getMainLooper()).idle();
    // Only the last broadcast is returned; if the handler sends several, the earlier ones are not
    // checked.
    assertTrue("no broadcast", broadcasts.size() > before);
    return broadcasts.get(broadcasts.size() - 1);
  }

  private PlaylistStatus storedStatus() {
    // The preferences file is the prefix minus its last character, so a prefix of a.b. reads
    // preferences a.b. A missing STATUS key reads as UNKNOWN, and valueOf throws on any name
    // PlaylistStatus lacks.
    String prefs = prefix.substring(0, prefix.length() - 1);
    return PlaylistStatus.valueOf(
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("STATUS", "UNKNOWN"));
  }

  private Playlist sharedPlaylist() throws Exception {
    return (Playlist) staticMethod(Playlist.class).invoke(null);
  }

  private void setSharedPlaylist(Playlist playlist) throws Exception {
    staticMethod(void.class, Playlist.class).invoke(null, playlist);
  }

  /** The service's one static method with this return type and these parameters. */
  private Method staticMethod(Class<?> returns, Class<?>... parameters) {
    // Only methods declared on the class itself are searched, matched on exact return and
    // parameter types. A second match fails assertNull rather than one being picked arbitrarily,
    // and no match fails assertNotNull.
    Method found = null;
    for (Method method : serviceClass.getDeclaredMethods()) {
      if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
          && Arrays.equals(method.getParameterTypes(), parameters)) {
        assertNull("one such method", found);
        found = method;
      }
    }
    assertNotNull(found);
    // Lets a private or package-private method be invoked from this class.
    found.setAccessible(true);
    return found;
  }
}
