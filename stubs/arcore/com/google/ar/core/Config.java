/* ARCore stand-in (device service, not the real library): only what DepthMeasureActivity calls. */
package com.google.ar.core;

public class Config {
  public enum DepthMode { DISABLED, AUTOMATIC }
  public Config(Session session) {}
  public void setDepthMode(DepthMode mode) {}
}
