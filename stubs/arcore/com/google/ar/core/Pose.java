/* ARCore stand-in (device service, not the real library): only what DepthMeasureActivity calls. */
package com.google.ar.core;

/** A position in world metres. */
public class Pose {
  private final float x, y, z;
  public Pose(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
  public float tx() { return x; }
  public float ty() { return y; }
  public float tz() { return z; }
}
