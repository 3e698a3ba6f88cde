/* ARCore stand-in (device service, not the real library): only what DepthMeasureActivity calls. */
package com.google.ar.core;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * A depth session without a camera: the points given to feed, in world metres, are what the hit
 * tests find, one per hit test.
 */
public class Session {
  private static final Queue<Pose> points = new ArrayDeque<>();
  private boolean resumed;
  public Session(android.content.Context context) {}
  public static synchronized void feed(float x, float y, float z) { points.add(new Pose(x, y, z)); }
  static synchronized Pose next() { return points.poll(); }
  public boolean isDepthModeSupported(Config.DepthMode mode) { return true; }
  public void configure(Config config) {}
  public void resume() { resumed = true; }
  public void pause() { resumed = false; }
  public void close() { resumed = false; }
  public void setDisplayGeometry(int rotation, int width, int height) {}
  public void setCameraTextureName(int texture) {}
  public Frame update() {
    if (!resumed) throw new IllegalStateException("Session paused");
    return new Frame();
  }
}
