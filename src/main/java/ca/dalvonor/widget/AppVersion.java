/*
 * Reads the app's version name from the package manager, as the manifest gives it.
 */
package ca.dalvonor.widget;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppVersion {
  static String name(Context context) {
    try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
    catch (PackageManager.NameNotFoundException missing) { return ""; }
  }
}
