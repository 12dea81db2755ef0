/*
 * Builds the launcher grid. At creation it resolves every class name from the launcher_screens
 * array, keeps those that load and are declared as activities in the manifest, and pairs each with
 * its manifest label. ScreenAdapter then shows one tile per kept screen, in a grid whose column
 * count comes from the launcher_columns integer resource. A tap starts that screen with an
 * explicit intent. The list is read once in onCreate and is not changed afterwards.
 */
package com.TorteTro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: shows a tile for every audio screen listed in R.array.launcher_screens, titled
 * with the screen's label from the manifest. A tap opens the screen.
 */
public class MainActivity extends AndromoActivity {

  /**
   * Supplies the launcher layout that holds launcher_grid.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.launcher_main);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The lookup follows super.onCreate, so the layout holding launcher_grid must be set by then;
    // otherwise the cast gives null and the next line fails.
    RecyclerView grid = (RecyclerView) findViewById(R.id.launcher_grid);
    grid.setLayoutManager(new ColumnGridLayoutManager(this,
        getResources().getInteger(R.integer.launcher_columns)));
    grid.setAdapter(new ScreenAdapter(this, loadScreens()));
  }

  /**
   * The listed screens whose class exists, in the array's order.
   */
  private List<Screen> loadScreens() {
    PackageManager packageManager = getPackageManager();
    List<Screen> screens = new ArrayList<>();
    // Array order is kept, and entries that fail either check are dropped without a trace, so the
    // grid can show fewer tiles than the array lists.
    for (String className : getResources().getStringArray(R.array.launcher_screens)) {
      Class<?> screenClass;
      try {
        // Needs the fully qualified class name exactly as written in the array.
        screenClass = Class.forName(className);
      } catch (ClassNotFoundException e) {
        continue;
      }
      CharSequence title;
      try {
        // The component is built with this activity's package, so only screens of this app are
        // found.
        title = packageManager.getActivityInfo(new ComponentName(this, screenClass), 0)
            .loadLabel(packageManager);
      } catch (PackageManager.NameNotFoundException e) {
        // Not declared in the manifest, so it could not be started either.
        continue;
      }
      screens.add(new Screen(screenClass, title));
    }
    return screens;
  }

  static final class Screen {
    final Class<?> screenClass;
    final CharSequence title;

    Screen(Class<?> screenClass, CharSequence title) {
      this.screenClass = screenClass;
      this.title = title;
    }
  }

  static final class ScreenAdapter extends RecyclerView.Adapter<ScreenAdapter.TileHolder> {
    private final Context context;
    private final List<Screen> screens;

    ScreenAdapter(Context context, List<Screen> screens) {
      this.context = context;
      this.screens = screens;
    }

    @Override
    public int getItemCount() {
      return screens.size();
    }

    /**
     * The click listener is attached once per holder rather than on every bind, so recycled
     * holders keep a single listener.
     */
    @Override
    public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final TileHolder holder = new TileHolder(
          LayoutInflater.from(context).inflate(R.layout.launcher_tile, parent, false));
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The position is read at click time, so a recycled holder opens the screen it currently
          // shows; NO_POSITION (a holder being removed) is ignored.
          int position = holder.getAdapterPosition();
          if (position != RecyclerView.NO_POSITION) {
            // The context is the launcher activity passed in onCreate, so the screen starts in the
            // same task.
            context.startActivity(new Intent(context, screens.get(position).screenClass));
          }
        }
      });
      return holder;
    }

    @Override
    public void onBindViewHolder(TileHolder holder, int position) {
      holder.title.setText(screens.get(position).title);
    }

    static final class TileHolder extends RecyclerView.ViewHolder {
      final TextView title;

      TileHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.tile_title);
      }
    }
  }
}
