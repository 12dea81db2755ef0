/*
 * Robolectric test that runs eight user-level checks against each audio screen from
 * AppDriver.screens(), with one parameterized instance per screen name. Before each test a
 * LocalServer is started and AppDriver opens the screen; afterwards the server is closed. Tests
 * drive the UI through views, menu items and context menus, and call driver.settle() or
 * driver.await() to let queued work finish. They then assert on the playlist adapter, the
 * AudioService state, shared preferences, started intents, toasts and dialogs. Private helpers
 * locate rows, views and menu items, and managerStatus reads the saved playlist status by
 * reflection.
 */
package com.TorteTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Collection;
import java.util.concurrent.Callable;

/** The jobs of every audio screen that the launcher lists, each reached from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
  /**
   * The {0} pattern names each run after the first element of its parameter array, the screen
   * name.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() throws Exception {
    return AppDriver.screens();
  }

  /**
   * Screen name, also used as the prefix for resource names and for the playlist manager class
   * looked up by reflection.
   */
  private final String screen;
  private LocalServer server;
  private AppDriver driver;
  private Activity activity;

  public ScreenJobsTest(String screen) {
    this.screen = screen;
  }

  @Before
  public void openScreen() throws Exception {
    // The server is created before the screen opens, so it is running while the screen loads its
    // playlist.
    server = new LocalServer();
    driver = new AppDriver();
    // Tests that recreate the screen later reassign this field.
    activity = driver.open(screen);
  }

  @After
  public void closeServer() {
    // JUnit runs @After methods even when a test fails, so the server is always closed.
    server.close();
  }

  @Test
  public void job1_showsItsPlaylist() {
    String[] titles = array("_track_titles");
    PlaylistAdapter adapter = adapter();
    // The adapter may hold more rows than listed titles, because expanded remote entries such as
    // "Remote one" add rows beyond the array.
    assertTrue(adapter.getItemCount() >= titles.length);
    assertEquals(titles[0], adapter.getItem(0).title);
    // The bound row view is checked as well as the adapter data.
    assertEquals(titles[0], rowTitle(0));
    assertTrue("remote entries are expanded", titleIndex("Remote one") >= 0);
  }

  @Test
  public void job2_playsPausesSkipsSeeksAndStops() {
    String first = adapter().getItem(0).title;
    String second = adapter().getItem(1).title;
    row(0).performClick();
    // settle() runs pending work so that the service state and the views reflect the click before
    // anything is asserted.
    driver.settle();
    assertEquals(AudioService.PlayerState.Playing, driver.audioService.getState());
    assertEquals(first, text(R.id.track_title));
    // The play and pause buttons swap visibility with the player state.
    assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    NotificationManager notifications =
        (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    // Starting playback must post at least one notification.
    assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());

    activity.findViewById(R.id.pause).performClick();
    driver.settle();
    assertEquals(AudioService.PlayerState.Paused, driver.audioService.getState());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

    activity.findViewById(R.id.next).performClick();
    driver.settle();
    // After next, both the service's now-playing text and the title view show the second row; prev
    // then returns to the first.
    assertEquals(second, driver.audioService.getNowPlayingText());
    assertEquals(second, text(R.id.track_title));
    activity.findViewById(R.id.prev).performClick();
    driver.settle();
    assertEquals(first, driver.audioService.getNowPlayingText());

    SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    // The seek bar's maximum equals the track length in milliseconds that AppDriver provides.
    assertEquals(AppDriver.TRACK_MILLIS, seekBar.getMax());
    // Calling the listener directly with fromUser set to true stands in for a drag. For example,
    // progress 2000 becomes position 2000 ms, which is 2 seconds and is shown as "0:02".
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
    driver.settle();
    assertEquals(2000, driver.audioService.getCurrentPosition());
    assertEquals("0:02", text(R.id.time_current));

    shadowOf(activity).clickMenuItem(R.id.stop);
    driver.settle();
    assertEquals(AudioService.PlayerState.Stopped, driver.audioService.getState());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void job3_repeatAndShuffleFromButtonsAndMenuAreKept() throws Exception {
    // The buttons and menu store repeat and shuffle choices as strings in this preferences file,
    // which the test reads back.
    SharedPreferences prefs =
        activity.getSharedPreferences("com.TorteTro.AudioActivity", Context.MODE_PRIVATE);
    activity.findViewById(R.id.indicator_repeat).performClick();
    assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
    assertEquals(activity.getString(R.string.repeating_current_song),
        ShadowToast.getTextOfLatestToast());
    activity.findViewById(R.id.indicator_shuffle).performClick();
    assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

    // The menu items override the earlier button choices.
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
    shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
    assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

    row(0).performClick();
    driver.settle();
    // The last stored values, ALL_TRACKS and SEQUENTIAL, must be the ones the service uses once
    // playback starts.
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.audioService.getShuffleMode());
  }

  @Test
  public void job4_loadsRefreshesAndSavesThroughItsPlaylistService() throws Exception {
    // Opening the screen sends exactly one load request and one expand request to the playlist
    // service.
    assertEquals(1, driver.sent("action.LOAD").size());
    assertEquals(1, driver.sent("action.EXPAND").size());
    assertEquals(PlaylistStatus.SAVED, managerStatus());

    MenuItem refresh = toolbarMenuItem(R.id.refresh);
    assertTrue(activity.onOptionsItemSelected(refresh));
    // An expanded action view on the refresh item means the spinner is showing; it collapses once
    // the new expand request has been handled.
    assertTrue("spinner runs", refresh.isActionViewExpanded());
    driver.settle();
    assertFalse("spinner stops", refresh.isActionViewExpanded());
    assertEquals(2, driver.sent("action.EXPAND").size());

    // The screen is destroyed and reopened to see which requests a fresh start sends.
    driver.screenController.pause().stop().destroy();
    driver.settle();
    activity = driver.open(screen);
    // The reopened screen sends LOAD again but not EXPAND. The remote entries must still appear
    // without a new expand request.
    assertEquals(2, driver.sent("action.EXPAND").size());
    assertEquals(2, driver.sent("action.LOAD").size());
    assertTrue(titleIndex("Remote one") >= 0);
  }

  @Test
  public void job5_contextMenuShowsTheTrackInfo() throws Exception {
    final String title = adapter().getItem(0).title;
    // The asset's tags: every file descriptor source gets one key, so the opened asset has them.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    ShadowMediaMetadataRetriever.addMetadata(
        DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
    // Context group 6 opens the track info. The dialog appears asynchronously, so await polls
    // until a showing dialog contains the title view.
    selectContextItem(0, 6);
    driver.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
      }
    });
    TextView titleText = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
    // The check uses startsWith rather than equals, so the title text may hold more than the item
    // title.
    assertTrue(titleText.getText().toString().startsWith(title));
    assertEquals("Tag artist", ((TextView) ShadowDialog.getLatestDialog()
        .findViewById(R.id.artist_text)).getText().toString());

    // Recreated while the info is loading: the progress dialog comes back before the playlist.
    selectContextItem(0, 6);
    // The second context selection leaves the info dialog open while the state is saved.
    Bundle state = new Bundle();
    driver.screenController.saveInstanceState(state);
    // Robolectric keeps showDialog's dialogs itself: they are saved as Activity saves them.
    int dialogId = shadowOf(activity).getLastShownDialogId();
    Bundle dialogs = new Bundle();
    dialogs.putIntArray("android:savedDialogIds", new int[] {dialogId});
    dialogs.putBundle("android:dialog_" + dialogId,
        shadowOf(activity).getDialogById(dialogId).onSaveInstanceState());
    state.putBundle("android:savedDialogs", dialogs);
    driver.screenController.pause().stop().destroy();
    // setup(state) builds a new activity of the same class and intent and restores it from the
    // bundle. The test passes once a dialog showing the title reappears.
    driver.screenController =
        Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state);
    driver.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View text = dialog == null ? null : dialog.findViewById(R.id.title_text);
        return text != null && ((TextView) text).getText().toString().startsWith(title);
      }
    });
  }

  @Test
  public void job6_setsATrackAsNotificationSound() throws Exception {
    // With storage mounted and the WRITE_SETTINGS op errored, the first attempt has to send the
    // user to the system settings screen.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
    int uid = android.os.Process.myUid();
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, "com.TorteTro",
        AppOpsManager.MODE_ERRORED);
    // Context group 2 is the notification-sound item; the positive button of its confirmation
    // dialog starts the flow.
    selectContextItem(0, 2);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    driver.settle();
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    // The op is allowed and storage permission is granted before the settings result is delivered.
    // The retry then sends its last intent to SetRingtoneService and a default notification
    // ringtone exists.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, "com.TorteTro",
        AppOpsManager.MODE_ALLOWED);
    shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    driver.settle();
    // sentToServices records service intents in the order they were sent, so the last entry is the
    // newest.
    Intent last = driver.sentToServices.get(driver.sentToServices.size() - 1);
    assertEquals(SetRingtoneService.class.getName(), last.getComponent().getClassName());
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(
        driver.app, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void job7_sharesWhatIsPlaying() {
    // Sharing reports what is playing, so row 0 is played first. EXTRA_TEXT must be the
    // listening_to string formatted with that title.
    String title = adapter().getItem(0).title;
    row(0).performClick();
    driver.settle();
    shadowOf(activity).clickMenuItem(R.id.share);
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(activity.getString(R.string.listening_to, title),
        share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void job8_goesToTheCurrentTrack() {
    // Nothing has been played on this fresh screen, so the item only shows the no_current_track
    // toast.
    shadowOf(activity).clickMenuItem(R.id.goto_current_track);
    assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  private String[] array(String suffix) {
    // The resource name is the screen name followed by the suffix: for screen S and suffix
    // _track_titles it is S_track_titles.
    int id = activity.getResources().getIdentifier(screen + suffix, "array", "com.TorteTro");
    return activity.getResources().getStringArray(id);
  }

  private RecyclerView recycler() {
    return (RecyclerView) activity.findViewById(R.id.recycler);
  }

  private PlaylistAdapter adapter() {
    return (PlaylistAdapter) recycler().getAdapter();
  }

  private View row(int position) {
    // Only rows that the RecyclerView has already laid out have a view holder at their position.
    return recycler().findViewHolderForAdapterPosition(position).itemView;
  }

  private String rowTitle(int position) {
    return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
  }

  private int titleIndex(String title) {
    // Linear scan that returns the first position whose item title matches, or -1 if none does.
    for (int i = 0; i < adapter().getItemCount(); i++) {
      if (title.equals(adapter().getItem(i).title)) {
        return i;
      }
    }
    return -1;
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private MenuItem toolbarMenuItem(int id) {
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
  }

  /** Long-presses the row, then picks the context menu item of the group. */
  private void selectContextItem(int position, int groupId) {
    // Builds the menu that a long-press on the row would create, then passes the first item in the
    // group to the activity as if it had been tapped. The test fails if no item is in that group.
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    row(position).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() == groupId) {
        activity.onContextItemSelected(item);
        return;
      }
    }
    throw new AssertionError("no context menu item in group " + groupId);
  }

  private PlaylistStatus managerStatus() throws Exception {
    // The manager class name is the screen name followed by _PlaylistManager.
    Class<?> manager = Class.forName("com.TorteTro." + screen + "_PlaylistManager");
    // The services name their status reader differently (getStatus, getStoredStatus, readStatus):
    // it is the static method that reads a PlaylistStatus from a ContextWrapper.
    for (java.lang.reflect.Method getStatus : manager.getDeclaredMethods()) {
      // A method matches only if it is static, takes exactly one ContextWrapper and returns
      // PlaylistStatus. The first match is invoked with driver.app.
      if (java.lang.reflect.Modifier.isStatic(getStatus.getModifiers())
          && getStatus.getReturnType() == PlaylistStatus.class
          && java.util.Arrays.equals(getStatus.getParameterTypes(), new Class<?>[] {ContextWrapper.class})) {
        // This allows calling a reader that is not public.
        getStatus.setAccessible(true);
        return (PlaylistStatus) getStatus.invoke(null, driver.app);
      }
    }
    throw new AssertionError("no status reader in " + manager.getName());
  }
}
