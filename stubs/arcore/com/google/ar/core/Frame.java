/* ARCore stand-in (device service, not the real library): only what DepthMeasureActivity calls. */
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/** One camera frame; its hit test returns the next point fed to the session, if any. */
public class Frame {
  public Camera getCamera() { return new Camera(); }
  public List<HitResult> hitTest(float x, float y) {
    List<HitResult> hits = new ArrayList<>();
    Pose point = Session.next();
    if (point != null) hits.add(new HitResult(point));
    return hits;
  }
  /** Maps device coordinates (-1 to 1) to texture coordinates (0 to 1, y downwards). */
  public void transformCoordinates2d(Coordinates2d from, FloatBuffer input, Coordinates2d to, FloatBuffer output) {
    for (int i = 0; i < input.limit(); i++) output.put(i, i % 2 == 0 ? (input.get(i) + 1) / 2 : (1 - input.get(i)) / 2);
  }
}
