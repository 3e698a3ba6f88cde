/* ARCore stand-in (device service, not the real library): only what DepthMeasureActivity calls. */
package com.google.ar.core;

/** A depth sample hit by Frame.hitTest. */
public class DepthPoint implements Trackable {}
