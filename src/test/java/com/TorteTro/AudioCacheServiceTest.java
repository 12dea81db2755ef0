/*
 * Drives AudioCacheService under Robolectric, both through its bound API and by started intents,
 * against LocalServer, so that downloads, saves, loads and deletes run end to end. setUp clears
 * the LocalBroadcastManager singleton and the static cacheMaps registry, and points java.io.tmpdir
 * at the app's cache dir; tearDown puts the property back. bind registers a listener that records
 * broadcasts and the notification's progress. settle and deliver pump the main looper and run
 * every service the code starts. await repeats settle with short sleeps, because the download and
 * delete work runs on other threads. Each test then checks the recorded broadcasts, the files on
 * disk and the item states returned by the API.
 */
package com.TorteTro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * AudioCacheService reached as the screens reach it (bound, then the binder calls) and as
 * intents reach it, with the worker services run from the intents it sends, against the local
 * server. A started service is one instance, as on Android, so a CANCEL meets its download.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * The shared cache file that every bindAsScreen selects.
   */
  private static final String AUDIO_CACHE = "audio_cache.dat";
  /**
   * The screen's own cache file, which bindAsScreen merges into the shared one and then deletes.
   */
  private static final String SCREEN_CACHE = "Audio461425_cache.dat";
  /**
   * Served with BODY by the server each setUp builds; a test that needs another path puts it
   * first.
   */
  private static final String TRACK = LocalServer.HOST + "/tracks/cached.mp3";
  /** Large enough for several progress steps (one per 64 KiB). */
  private static final String BODY = "ID3" + new String(new char[150000]).replace('\0', 'x');
  /**
   * The services that deliver creates and runs in process; any other started intent is only
   * recorded in otherServices.
   */
  private static final List<String> WORKERS = Arrays.asList(FileDownloader.class.getName(),
      AudioCacheLoader.class.getName(), AudioCacheSaver.class.getName(),
      AudioCacheUpdater.class.getName());

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * One instance per worker class name, built on its first intent and reused for later ones, and
   * destroyed in tearDown.
   */
  private final Map<String, Service> workers = new HashMap<>();
  /** The service intents that are not the cache's own (the autoplay intent lands here). */
  private final List<Intent> otherServices = new ArrayList<>();
  /** The AudioCache and FileDownloader broadcasts heard, in order. */
  private final List<Intent> heard = new ArrayList<>();
  /** The download notification's progress at each PROGRESS broadcast. */
  private final List<Integer> notifiedProgress = new ArrayList<>();
  private LocalServer server;
  private String tmpdir;
  private ServiceController<AudioCacheService> controller;
  /**
   * Reads the notification when each PROGRESS broadcast arrives, and records -1 if no download
   * notification is showing.
   */
  private final BroadcastReceiver listener = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      heard.add(intent);
      if (intent.getAction().endsWith("PROGRESS")) {
        Notification shown = shadowOf(notifications())
            .getNotification(R.id.audio_download_notification);
        notifiedProgress.add(shown == null ? -1 : shown.extras.getInt(Notification.EXTRA_PROGRESS));
      }
    }
  };
  /**
   * Shared start id, raised before every onStartCommand to the cache service and to any worker
   * that is not an IntentService.
   */
  private int startId;

  @Before
  public void setUp() throws Exception {
    // Nulling the singleton makes the next getInstance build a fresh manager, so receivers from an
    // earlier test hear nothing of this one.
    Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
    broadcasts.setAccessible(true);
    broadcasts.set(null, null);
    // Starts every test with no cache registry left over from the tests before it.
    resetStatics();
    // Android points java.io.tmpdir, and with it the cache folder, at the app's cache dir.
    tmpdir = System.getProperty("java.io.tmpdir");
    System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
    server = new LocalServer();
    // The track every test downloads; paths it does not hold answer 404, as the failed-download
    // test relies on.
    server.put("/tracks/cached.mp3", "audio/mpeg", BODY);
  }

  @After
  public void tearDown() {
    server.close();
    // Workers are built outside any controller, so they are destroyed by hand.
    for (Service worker : workers.values()) worker.onDestroy();
    System.setProperty("java.io.tmpdir", tmpdir);
  }

  @Test
  public void downloadFetchesTheTrackIntoTheCacheWithProgressNotificationAndAutoplay()
      throws Exception {
    AudioCacheApi cache = bindAsScreen();
    // When the service fires this intent, it arrives among the started services, and deliver
    // records it in otherServices because AudioService is not a worker.
    PendingIntent autoplay = PendingIntent.getService(app, 1,
        new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class),
        PendingIntent.FLAG_IMMUTABLE);
    // The started path, unlike queueDownload, carries the autoplay extras.
    startWith(new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, app,
        AudioCacheService.class).putExtra("com.TorteTro.extra.FROM_URI", TRACK)
        .putExtra("com.TorteTro.extra.AUTOPLAY", true)
        .putExtra("com.TorteTro.extra.AUTOPLAY_INTENT", autoplay));
    // The service went to the foreground with the download notification as soon as the start
    // intent was handled.
    assertEquals(R.id.audio_download_notification,
        shadowOf(controller.get()).getLastForegroundNotificationId());
    await(() -> cache.getItem(TRACK).state == CacheItem.CacheState.DOWNLOADED);

    // states collapses repeats, so many DOWNLOADING broadcasts still count as one step.
    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(TRACK));
    assertTrue(cache.getItem(TRACK).downloaded);
    File file = new File(cache.getFilePath(TRACK));
    assertEquals(new File(cache.getCachePath()), file.getParentFile());
    assertArrayEquals(BODY.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
    List<Intent> progress = heard("FileDownloader.broadcast.PROGRESS");
    assertTrue(progress.size() >= 3);
    Intent last = progress.get(progress.size() - 1);
    // BODY is "ID3" plus 150000 ASCII 'x', so 150003 characters give 150003 UTF-8 bytes; the
    // length can stand for the byte count.
    assertEquals(BODY.length(), last.getLongExtra("com.TorteTro.extra.PROGRESS_BYTES", 0));
    assertEquals(BODY.length(), last.getLongExtra("com.TorteTro.extra.TOTAL_BYTES", 0));
    // The notification reached the full byte count by the time the last PROGRESS broadcast was
    // heard.
    assertEquals(BODY.length(), (int) notifiedProgress.get(notifiedProgress.size() - 1));
    assertEquals(file.getPath(), heard("AudioCache.broadcast.DOWNLOADED").get(0)
        .getStringExtra("com.TorteTro.extra.TO_PATH"));
    // Exactly one outside service was started: the autoplay intent, fired once.
    assertEquals(1, otherServices.size());
    assertEquals(AudioService.ACTION_PLAY, otherServices.get(0).getAction());
    // After the only download ends, the service leaves the foreground and removes its
    // notification.
    assertTrue(shadowOf(controller.get()).isForegroundStopped());
    assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
  }

  @Test
  public void downloadOfACachedTrackAnswersAlreadyInCacheAndLeavesNoNotification()
      throws Exception {
    // A second, real download after the ALREADY_IN_CACHE answer, to check that it still ends
    // cleanly.
    String later = LocalServer.HOST + "/tracks/later.mp3";
    server.put("/tracks/later.mp3", "audio/mpeg", BODY);
    AudioCacheApi cache = bindAsScreen();
    cache.queueDownload(TRACK);
    await(() -> cache.getItem(TRACK).downloaded);

    // The same URI again, now cached: the service answers with ALREADY_IN_CACHE and the file path.
    startWith(new Intent("com.TorteTro.AudioCache.action.DOWNLOAD", null, app,
        AudioCacheService.class).putExtra("com.TorteTro.extra.FROM_URI", TRACK));
    assertEquals(cache.getFilePath(TRACK), heard("AudioCache.broadcast.ALREADY_IN_CACHE").get(0)
        .getStringExtra("com.TorteTro.extra.TO_PATH"));
    assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));

    cache.queueDownload(later);
    await(() -> cache.getItem(later).downloaded);
    assertTrue(shadowOf(controller.get()).isForegroundStopped());
    assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
  }

  @Test
  public void saveCacheWritesTheFileAndLoadCacheReadsItBackMergingAndDeleting() throws Exception {
    String kept = LocalServer.HOST + "/tracks/kept.mp3";
    String merged = LocalServer.HOST + "/tracks/merged.mp3";
    // An older screen kept its own file; switching to the shared file saves it.
    AudioCacheApi cache = bind();
    // State is set under the screen's file, then the shared file is selected; the later asserts
    // show that the switch writes SCREEN_CACHE to disk.
    cache.selectCache(SCREEN_CACHE);
    cache.setStatus(merged, CacheItem.CacheState.STOPPED);
    cache.selectCache(AUDIO_CACHE);
    // Runs the saver intents that the selection sent before more state is set.
    settle();
    cache.setStatus(kept, CacheItem.CacheState.PAUSED);
    cache.setSize(kept, 1234);
    startWith(new Intent("com.TorteTro.AudioCache.action.SAVE_CACHE", null, app,
        AudioCacheService.class).putExtra("com.TorteTro.extra.FILENAME", AUDIO_CACHE));
    assertTrue(app.getFileStreamPath(AUDIO_CACHE).isFile());
    assertTrue(app.getFileStreamPath(SCREEN_CACHE).isFile());
    List<Intent> saved = heard("AudioCache.broadcast.SAVED");
    assertEquals(AUDIO_CACHE,
        saved.get(saved.size() - 1).getStringExtra("com.TorteTro.extra.FILENAME"));

    // A new process: LOAD_CACHE, then the screen binds, selects and merges its own file.
    controller.destroy();
    // After destroy, the second settle runs whatever the teardown started.
    settle();
    // Dropping the controller makes startWith bind a new service instance.
    controller = null;
    // With the registry cleared, only the files on disk carry state into the new service.
    resetStatics();
    startWith(new Intent("com.TorteTro.AudioCache.action.LOAD_CACHE", null, app,
        AudioCacheService.class).putExtra("com.TorteTro.extra.FILENAME", AUDIO_CACHE));
    AudioCacheApi reloaded = bindAsScreen();
    // The screen's file disappears only after mergeAndDelete has read it in, so its item is loaded
    // by then.
    await(() -> !app.getFileStreamPath(SCREEN_CACHE).exists());

    assertEquals(CacheItem.CacheState.PAUSED, reloaded.getItem(kept).state);
    assertEquals(1234, reloaded.getItem(kept).size);
    assertEquals(CacheItem.CacheState.STOPPED, reloaded.getItem(merged).state);
    assertEquals(SCREEN_CACHE, heard("AudioCache.broadcast.LOADED").get(0)
        .getStringExtra("com.TorteTro.extra.FILENAME"));
  }

  @Test
  public void deleteRemovesTheCopy() throws Exception {
    AudioCacheApi cache = bindAsScreen();
    cache.queueDownload(TRACK);
    await(() -> cache.getItem(TRACK).downloaded);
    File file = new File(cache.getFilePath(TRACK));
    assertTrue(file.isFile());

    // Offline: removing the local copy needs no network.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    startWith(new Intent("com.TorteTro.AudioCache.action.DELETE", null, app,
        AudioCacheService.class).putExtra("com.TorteTro.extra.FROM_URI", TRACK));
    // The delete runs on its own thread, so the test waits for its broadcast rather than one
    // settle.
    await(() -> !heard("AudioCache.broadcast.DELETED").isEmpty());

    assertFalse(file.exists());
    assertFalse(cache.getItem(TRACK).downloaded);
    // The item stays in the cache, back in READY with no downloaded flag.
    assertEquals(CacheItem.CacheState.READY, cache.getItem(TRACK).state);
  }

  @Test
  public void cancelledAndFailedDownloadsSaySo() throws Exception {
    AudioCacheApi cache = bindAsScreen();
    String missing = LocalServer.HOST + "/tracks/missing.mp3";
    // The server holds this request until the latch counts down, which keeps the download in
    // DOWNLOADING while the cancel arrives.
    CountDownLatch held = server.hold("/tracks/cached.mp3");
    try {
      cache.queueDownload(TRACK);
      await(() -> cache.getItem(TRACK).state == CacheItem.CacheState.DOWNLOADING);
      cache.cancelDownload(TRACK);
      settle();
    } finally {
      // Released in finally so the held server thread never stays blocked, even when the wait
      // above fails.
      held.countDown();
    }
    // Downloads run one at a time: once the 404 has failed, the cancelled one has ended too.
    cache.queueDownload(missing);
    await(() -> cache.getItem(missing).state == CacheItem.CacheState.ERROR);

    assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(TRACK).state);
    assertFalse(cache.getItem(TRACK).downloaded);
    assertFalse(new File(cache.getFilePath(TRACK)).exists());
    assertTrue(heard("AudioCache.broadcast.DOWNLOADED").isEmpty());
    assertFalse(cache.getItem(missing).downloaded);
    assertFalse(new File(cache.getFilePath(missing)).exists());
    List<Intent> errors = heard("AudioCache.broadcast.ERROR");
    // The last ERROR broadcast names the 404 in its FILE extra.
    assertTrue(errors.get(errors.size() - 1)
        .getStringExtra("com.TorteTro.extra.FILE").contains("404"));
  }

  /** Creates the service and binds it as a screen does, without its selectCache calls. */
  private AudioCacheApi bind() {
    // Only create runs; every start command goes through deliver.
    controller = Robolectric.buildService(AudioCacheService.class).create();
    // Heard after the service's own receivers, so the notification already shows the progress.
    LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
    LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter());
    // onBind returns the service's ServiceBinder, and serviceRef yields the service itself as the
    // API the screens use.
    @SuppressWarnings("unchecked")
    ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)
        controller.get().onBind(new Intent(app, AudioCacheService.class));
    return binder.serviceRef.get();
  }

  /** Binds as a screen does: the shared cache file is selected and the screen's own merged. */
  private AudioCacheApi bindAsScreen() {
    // Reuses the service that startWith or an earlier bind made, so there is only one instance.
    AudioCacheApi cache = controller != null ? controller.get() : bind();
    cache.selectCache(AUDIO_CACHE);
    cache.mergeAndDelete(SCREEN_CACHE);
    settle();
    return cache;
  }

  private void startWith(Intent intent) {
    // Binding first registers the listener before the intent can broadcast anything.
    if (controller == null) bind();
    app.startService(intent);
    settle();
  }

  /** Runs the main looper and hands each started service its intent until nothing more is sent. */
  private void settle() {
    // At most 50 rounds, so services that keep starting one another cannot hang the test; the loop
    // returns as soon as nothing is left to start.
    for (int round = 0; round < 50; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent == null) return;
      deliver(intent);
    }
  }

  private void deliver(Intent intent) {
    String name = intent.getComponent().getClassName();
    // Cache intents go to the single controller instance, so a later CANCEL reaches the instance
    // that runs the download.
    if (name.equals(AudioCacheService.class.getName())) {
      controller.withIntent(intent).startCommand(0, ++startId);
      return;
    }
    if (!WORKERS.contains(name)) {
      otherServices.add(intent);
      return;
    }
    try {
      Service worker = workers.get(name);
      if (worker == null) {
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
        worker = Robolectric.buildService(type, intent).create().get();
        workers.put(name, worker);
      }
      // onHandleIntent is protected and normally runs on the IntentService's own thread; calling
      // it here runs the job on the test thread, so it has finished when deliver returns.
      if (worker instanceof IntentService) {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(worker, intent);
      } else {
        worker.onStartCommand(intent, 0, ++startId);
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError("could not run " + name, e);
    }
  }

  /** Settles until the condition holds, giving the download and delete threads real time. */
  private void await(Callable<Boolean> condition) throws Exception {
    // 400 tries with 25 ms sleeps give the other threads about ten seconds, plus the settle time.
    for (int i = 0; i < 400; i++) {
      settle();
      if (condition.call()) return;
      Thread.sleep(25);
    }
    throw new AssertionError("condition not reached");
  }

  private List<Intent> heard(String actionSuffix) {
    List<Intent> found = new ArrayList<>();
    for (Intent intent : heard) {
      if (intent.getAction().endsWith(actionSuffix)) found.add(intent);
    }
    return found;
  }

  /** The states STATUS_CHANGE broadcast for url, each once in a row. */
  private List<String> states(String url) {
    List<String> states = new ArrayList<>();
    for (Intent intent : heard("AudioCache.broadcast.STATUS_CHANGE")) {
      String state = intent.getStringExtra("com.TorteTro.extra.STATUS");
      // Only a state that differs from the last one kept is added, for this URL only: QUEUED,
      // DOWNLOADING, DOWNLOADING, DOWNLOADED becomes QUEUED, DOWNLOADING, DOWNLOADED.
      if (url.equals(intent.getStringExtra("com.TorteTro.extra.FILE"))
          && (states.isEmpty() || !states.get(states.size() - 1).equals(state))) {
        states.add(state);
      }
    }
    return states;
  }

  private NotificationManager notifications() {
    // Looked up through the service's context, the one its notifications are posted on.
    return (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private static IntentFilter filter() {
    IntentFilter filter = new IntentFilter();
    for (String what : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED",
        "LOADED", "SAVED", "ERROR", "CANCELLED", "ALREADY_IN_CACHE"}) {
      filter.addAction("com.TorteTro.AudioCache.broadcast." + what);
    }
    filter.addAction("com.TorteTro.FileDownloader.broadcast.PROGRESS");
    // A filter matches only when all of an intent's categories are in it, so this lets broadcasts
    // carrying CATEGORY_DEFAULT through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    return filter;
  }

  /** The cache registry lives on between tests in one class loader, as in one process. */
  private static void resetStatics() throws ReflectiveOperationException {
    // Nulling the field lets the next service start from an empty registry.
    Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
    maps.setAccessible(true);
    maps.set(null, null);
  }
}
