/*
 * Answers two readiness questions from static state. canUseCache reads the external storage state
 * directly. isConnected asks the connectivity service through the context stored by init().
 */
package com.TorteTro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the audio cache and downloads can be used now. Callers ask without a context, so
 * isConnected() uses the application context kept by init(), which the activities and the cache
 * service call when they are created.
 */
public final class NetworkState {
  private static Context appContext;

  private NetworkState() {
  }

  public static void init(Context context) {
    // Only the first non-null context counts and later calls are ignored; the application context
    // is kept when there is one, so no activity is held.
    if (context != null && appContext == null) {
      Context app = context.getApplicationContext();
      appContext = app != null ? app : context;
    }
  }

  /** True while external storage, which holds the cache, is mounted read-write. */
  public static boolean canUseCache() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /** True while a network connection is up, so downloads can start; false before init(). */
  public static boolean isConnected() {
    Context context = appContext;
    if (context == null) {
      return false;
    }
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing service and no active network both count as not connected.
    NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
    return info != null && info.isConnected();
  }
}
