package com.TorteTro;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service, which is not part of this build: no ad is fetched or shown, and the
 * ad container stays empty.
 */
public final class AdManager {
  private AdManager() {}

  public static void loadAd(Activity activity, ViewGroup container) {
  }

  public static void refresh() {
  }
}
