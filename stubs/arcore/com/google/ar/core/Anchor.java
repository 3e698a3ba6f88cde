/* ARCore stand-in (device service, not the real library): only what DepthMeasureActivity calls. */
package com.google.ar.core;

/** Keeps the pose it was created at and tracks until detached. */
public class Anchor {
  private final Pose pose; private boolean detached;
  Anchor(Pose pose) { this.pose = pose; }
  public Pose getPose() { return pose; }
  public TrackingState getTrackingState() { return detached ? TrackingState.STOPPED : TrackingState.TRACKING; }
  public void detach() { detached = true; }
}
