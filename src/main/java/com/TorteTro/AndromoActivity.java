/*
 * Shared activity base for the app's screens. onCreate first calls the subclass's setContentView()
 * hook. Unless isToolbarEnabled() is overridden to false, it then makes the layout's toolbar the
 * support action bar and turns on the up arrow only when isParentReachable() returns true.
 * onPostCreate passes -1, -1 to onToolbarSwatchReady. When the up item is chosen, getParentClass()
 * loads the first name from getParentClassNamesArray() by reflection, and onOptionsItemSelected
 * starts that screen and finishes this one.
 */
package com.TorteTro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the setContentView() hook, puts the layout's
 * Toolbar (R.id.toolbar) up as the action bar, and takes the up button to the parent screen named
 * first in getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Tells whether a screen has a parent it can go up to.
   */
  public static class ParentChecker {
    /**
     * True when the activity names a parent class and that class exists. The style is the
     * caller's theme family ("material" for every screen); it does not change the answer.
     */
    public boolean isReachable(Activity activity, String style) {
      // Only AndromoActivity subclasses carry parent names, so any other activity is reported as
      // unreachable.
      if (!(activity instanceof AndromoActivity)) {
        return false;
      }
      return ((AndromoActivity) activity).getParentClass() != null;
    }
  }

  /**
   * Sets the screen's layout; screens call setContentView(R.layout.audio_main) here.
   */
  protected abstract void setContentView();

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Defaults to false, so the up arrow stays hidden unless a subclass overrides this. The up
   * handling in onOptionsItemSelected does not consult it.
   */
  protected boolean isParentReachable() {
    return false;
  }

  protected String getActivityTypeForAnalytics() {
    return getClass().getSimpleName();
  }

  protected String getActivityTitleForAnalytics() {
    return String.valueOf(getTitle());
  }

  /**
   * Class names of the parent screens, the first one being the parent that up goes to. Empty means
   * no parent.
   */
  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  /**
   * Called once the screen is set up. -1 for a color means none: this build picks no colors from
   * images, so both are always -1 and the screen takes its colors from the theme.
   */
  protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
  }

  /**
   * Hook for screens that load their ads later than onCreate.
   */
  public void onDelayedAdLoad() {
  }

  protected void setToolbarTitle(int titleId) {
    setTitle(titleId);
  }

  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean appendMenus) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before the lookups below, or findViewById finds no toolbar.
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      // A layout with no toolbar view keeps whatever action bar the theme supplies, which may be
      // none, hence the null check on the action bar too.
      if (toolbar != null) {
        setSupportActionBar(toolbar);
      }
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null && isParentReachable()) {
        actionBar.setDisplayHomeAsUpEnabled(true);
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    onToolbarSwatchReady(-1, -1);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      Class<?> parent = getParentClass();
      if (parent != null) {
        Intent intent = new Intent(this, parent);
        // With CLEAR_TOP, a parent already in the task is brought forward and the screens above it
        // are closed, instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * The first class of getParentClassNamesArray(), or null when there is none or it does not
   * exist.
   */
  Class<?> getParentClass() {
    String[] names = getParentClassNamesArray();
    if (names == null || names.length == 0 || names[0] == null) {
      return null;
    }
    try {
      // The name must be fully qualified. A name that does not resolve gives null, and the home
      // item then falls through to the default handling.
      return Class.forName(names[0]);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }
}
