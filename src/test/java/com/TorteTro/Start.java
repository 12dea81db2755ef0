/*
 * Prints what a user would see, as a runnable entry rather than a check. With no screen property
 * it lists the launcher's title and each tile's title. With one it opens that screen through
 * AppDriver and prints its title, numbered playlist and now-playing text. The server sits in
 * try-with-resources so its proxy settings are cleared however the run ends.
 */
package com.TorteTro;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): `mvn -q test -Dtest=Start` starts the launcher under Robolectric and prints
 * its tiles; with -Dscreen=AudioNNNNNN it opens that screen from the launcher and prints its
 * playlist. Remote entries are answered by the local server, as in the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    try (LocalServer server = new LocalServer()) {
      AppDriver driver = new AppDriver();
      String screen = System.getProperty("screen");
      // An empty -Dscreen= counts as no screen and lists the launcher.
      if (screen == null || screen.isEmpty()) {
        MainActivity launcher = driver.launcher();
        System.out.println(launcher.getTitle());
        RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.launcher_grid);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
          // Only the tiles on screen are laid out: scroll to each in turn, as a user would.
          grid.scrollToPosition(i);
          driver.settle();
          TextView title = (TextView) grid.findViewHolderForAdapterPosition(i).itemView
              .findViewById(R.id.tile_title);
          System.out.println("  [" + title.getText() + "]");
        }
        return;
      }
      Activity activity = driver.open(screen);
      System.out.println(activity.getTitle());
      PlaylistAdapter adapter =
          (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
      for (int i = 0; i < adapter.getItemCount(); i++) {
        AudioItem item = adapter.getItem(i);
        // Numbered from 1; a description is appended after a dash only when it is present and not
        // empty.
        System.out.println("  " + (i + 1) + ". " + item.title
            + (item.description != null && !item.description.isEmpty()
                ? " - " + item.description : ""));
      }
      TextView title = (TextView) activity.findViewById(R.id.track_title);
      System.out.println("  now playing: " + title.getText());
    }
  }
}
