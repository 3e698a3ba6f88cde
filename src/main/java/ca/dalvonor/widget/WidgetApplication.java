/*
 * Wires device events to widget refreshes. It installs capture protection, listens for screen-on,
 * user-present and per-minute time ticks and for validated network changes, then asks
 * RefreshPolicy.due whether to run Sync.refresh or just redraw. It also makes sure
 * WidgetRefreshJob is scheduled.
 */
package ca.dalvonor.widget;

import android.app.Application;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import org.json.JSONObject;

public class WidgetApplication extends Application {
  private final Handler main = new Handler(Looper.getMainLooper());

  /**
   * True when at least one instance of either widget provider is placed.
   */
  static boolean hasWidgets(Context context) {
    return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, BoardWidget.class)).length > 0
      || AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MiniWidget.class)).length > 0;
  }

  private void maybeRefresh(boolean interactiveEvent) {
    // Pending photos on an interactive event trigger a sync without consulting the policy.
    if (interactiveEvent && PhotoOutbox.pending(this)) { Sync.refresh(this, null); return; }
    PowerManager power = getSystemService(PowerManager.class);
    KeyguardManager keyguard = getSystemService(KeyguardManager.class);
    boolean active = false;
    // A missing or unparseable snapshot counts as no running timer.
    try { active = new JSONObject(Sync.prefs(this).getString("snapshot", "{}")).optJSONObject("running") != null; } catch (Exception ignored) {}
    // The policy is given whether anything consumes the data, whether the screen is on and
    // unlocked, whether the event is interactive, whether a timer or notifications need fresh
    // data, the current time and the last attempt time.
    if (RefreshPolicy.due(hasWidgets(this) || DeliveryNotifications.enabled(this), power.isInteractive(),
      !keyguard.isKeyguardLocked(), interactiveEvent, active || DeliveryNotifications.enabled(this),
      System.currentTimeMillis(), Sync.prefs(this).getLong("attempted", 0)))
      Sync.refresh(this, null);
    else if (hasWidgets(this)) BoardWidget.updateAll(this);
  }

  @Override public void onCreate() {
    super.onCreate();
    CaptureProtection.install(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_USER_PRESENT);
    filter.addAction(Intent.ACTION_TIME_TICK);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // Time ticks count as non-interactive; screen-on and user-present count as interactive.
        maybeRefresh(!Intent.ACTION_TIME_TICK.equals(intent.getAction()));
      }
    };
    // From API 33 the receiver is registered as not exported, so only the system, not other apps,
    // can deliver these actions.
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(receiver, filter);
    try {
      getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
          if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            main.post(() -> maybeRefresh(true));
        }
      });
    } catch (SecurityException ignored) {}
    WidgetRefreshJob.ensure(this);
  }
}
