package com.TorteTro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the app as it joins itself: the launcher opens a screen, and every service intent that the
 * screen sends is handed to the service it names. AudioService is one instance, bound and started.
 * The host part, media info for MediaPlayer, is registered here.
 */
final class AppDriver {
  static final int TRACK_MILLIS = 3000;

  final Application app = RuntimeEnvironment.getApplication();
  final AudioService audioService;
  /** Every service intent handed on, in order. */
  final List<Intent> sentToServices = new ArrayList<>();
  ActivityController<? extends Activity> screenController;

  AppDriver() {
    resetStatics();
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
        return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
      }
    });
    audioService = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), audioService.onBind(null));
  }

  /** The screens the launcher lists, from its resource file. */
  static List<Object[]> screens() throws Exception {
    String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/launcher.xml")),
        StandardCharsets.UTF_8);
    xml = xml.substring(xml.indexOf("\"launcher_screens\""));
    xml = xml.substring(0, xml.indexOf("</string-array>"));
    Matcher matcher = Pattern.compile("<item>com\\.TorteTro\\.(\\w+)</item>").matcher(xml);
    List<Object[]> screens = new ArrayList<>();
    while (matcher.find()) {
      screens.add(new Object[] {matcher.group(1)});
    }
    return screens;
  }

  MainActivity launcher() {
    MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle();
    return launcher;
  }

  /** Opens the screen by tapping its tile on the launcher, then lets its services answer. */
  Activity open(String screen) throws Exception {
    MainActivity launcher = launcher();
    RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.launcher_grid);
    CharSequence label = app.getPackageManager()
        .getActivityInfo(new ComponentName(app, "com.TorteTro." + screen), 0)
        .loadLabel(app.getPackageManager());
    View tile = null;
    // Tiles below the screen's edge are not laid out until the grid scrolls to them, as a user
    // would.
    for (int position = 0; position < grid.getAdapter().getItemCount(); position++) {
      grid.scrollToPosition(position);
      shadowOf(Looper.getMainLooper()).idle();
      RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
      if (holder == null) {
        continue;
      }
      TextView title = (TextView) holder.itemView.findViewById(R.id.tile_title);
      if (label.toString().equals(title.getText().toString())) {
        tile = holder.itemView;
        break;
      }
    }
    if (tile == null) {
      throw new AssertionError("no tile for " + screen);
    }
    tile.performClick();
    Intent intent = shadowOf(launcher).getNextStartedActivity();
    @SuppressWarnings("unchecked")
    Class<? extends Activity> screenClass =
        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    screenController = Robolectric.buildActivity(screenClass, intent).setup();
    settle();
    return screenController.get();
  }

  /** Runs the main looper and the services until nothing more is sent. */
  void settle() {
    for (int round = 0; round < 50; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent == null) {
        return;
      }
      deliver(intent);
    }
  }

  /** Lets time pass for the player, then settles. */
  void pass(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    settle();
  }

  /** Settles until the condition holds, giving background tasks real time to finish. */
  void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 200; i++) {
      settle();
      if (condition.call()) {
        return;
      }
      Thread.sleep(25);
    }
    throw new AssertionError("condition not reached");
  }

  private void deliver(Intent intent) {
    sentToServices.add(intent);
    String className = intent.getComponent().getClassName();
    if (className.equals(AudioService.class.getName())) {
      audioService.onStartCommand(intent, 0, 1);
      return;
    }
    try {
      @SuppressWarnings("unchecked")
      Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(className);
      Service service = Robolectric.buildService(serviceClass, intent).create().get();
      if (service instanceof IntentService) {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
      } else {
        service.onStartCommand(intent, 0, 1);
      }
    } catch (Exception e) {
      throw new AssertionError("could not run " + className, e);
    }
  }

  /** The intents sent to services whose action ends with the given text. */
  List<Intent> sent(String actionSuffix) {
    List<Intent> found = new ArrayList<>();
    for (Intent intent : sentToServices) {
      if (intent.getAction() != null && intent.getAction().endsWith(actionSuffix)) {
        found.add(intent);
      }
    }
    return found;
  }

  /** Static state lives on between tests in one class loader: start each test afresh. */
  private static void resetStatics() {
    try {
      Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      instance.set(null, null);
      Field service = AudioService.class.getDeclaredField("instance");
      service.setAccessible(true);
      service.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
