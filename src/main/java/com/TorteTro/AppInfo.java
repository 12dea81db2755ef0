/*
 * Resolves the application's display name from its manifest label. getAppNameId turns a missing
 * label resource into -1, and getAppName reads the string resource for any other id but loads the
 * label directly for -1 or 0.
 */
package com.TorteTro;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The application's name, used where share text has no track to name.
 */
public final class AppInfo {
  private AppInfo() {}

  /**
   * The string resource id of the application's label, or -1 when the label is not a resource.
   * It is only ever passed to getAppName.
   */
  public static int getAppNameId(Context context) {
    int labelRes = context.getApplicationInfo().labelRes;
    // For example, labelRes 0 gives -1, and getAppName answers -1 by loading the label text
    // through the package manager.
    return labelRes != 0 ? labelRes : -1;
  }

  /**
   * The string with the given id, or the application's label when the id is -1 or 0.
   */
  public static String getAppName(Context context, int nameId) {
    if (nameId != -1 && nameId != 0) {
      return context.getString(nameId);
    }
    ApplicationInfo info = context.getApplicationInfo();
    return String.valueOf(info.loadLabel(context.getPackageManager()));
  }
}
