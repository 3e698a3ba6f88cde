/* ARCore stand-in (device service, not the real library): only what DepthMeasureActivity calls. */
package com.google.ar.core;

/** Reports ARCore as installed. */
public class ArCoreApk {
  public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }
  private static final ArCoreApk INSTANCE = new ArCoreApk();
  public static ArCoreApk getInstance() { return INSTANCE; }
  public InstallStatus requestInstall(android.app.Activity activity, boolean userRequestedInstall) { return InstallStatus.INSTALLED; }
}
