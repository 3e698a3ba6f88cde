/* ARCore stand-in (device service, not the real library): only what DepthMeasureActivity calls. */
package com.google.ar.core;

public enum Coordinates2d { OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED }
