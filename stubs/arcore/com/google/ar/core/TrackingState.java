/* ARCore stand-in (device service, not the real library): only what DepthMeasureActivity calls. */
package com.google.ar.core;

public enum TrackingState { TRACKING, PAUSED, STOPPED }
