/* ARCore stand-in (device service, not the real library): only what DepthMeasureActivity calls. */
package com.google.ar.core;

/** A hit on a depth point; the distance is from the camera at the origin. */
public class HitResult {
  private final Pose pose;
  HitResult(Pose pose) { this.pose = pose; }
  public Trackable getTrackable() { return new DepthPoint(); }
  public float getDistance() { return (float) Math.sqrt(pose.tx() * pose.tx() + pose.ty() * pose.ty() + pose.tz() * pose.tz()); }
  public Anchor createAnchor() { return new Anchor(pose); }
}
