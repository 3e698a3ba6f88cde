/*
 * Host stand-in for the launcher's side of widget updates: the launcher applies a widget's
 * RemoteViews on its own main thread, whatever thread the app called updateAppWidget from, so an
 * update from a worker thread is posted to the main looper before Robolectric applies it.
 */
package ca.dalvonor.widget;

import android.appwidget.AppWidgetManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class LauncherWidgets extends ShadowAppWidgetManager {
  @Implementation @Override protected void updateAppWidget(int id, RemoteViews views) {
    if (Looper.myLooper() == Looper.getMainLooper()) super.updateAppWidget(id, views);
    else new Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(id, views));
  }
}
