/*
 * Blocks screen capture (FLAG_SECURE) on every window of the app unless CapturePolicy.mayCapture
 * allows it for the current page. The rule's inputs other than the app's own sync state are read
 * from the board with the session, for the page's base; until an answer for the current page
 * arrives, and after accountChanging, capture stays blocked.
 */
package ca.dalvonor.widget;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

final class CaptureProtection {
  private static final Set<Activity> windows = new LinkedHashSet<>();
  private static final Handler main = new Handler(Looper.getMainLooper());
  private static Application app;
  /** Raised by every page and account change, so an answer for an older page is dropped. */
  private static volatile int generation = 0;
  private static volatile boolean allowed = false;

  static void install(Application application) {
    app = application;
    application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override public void onActivityCreated(Activity activity, Bundle state) { windows.add(activity); apply(); }
      @Override public void onActivityStarted(Activity activity) {}
      @Override public void onActivityResumed(Activity activity) { apply(); }
      @Override public void onActivityPaused(Activity activity) {}
      @Override public void onActivityStopped(Activity activity) {}
      @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
      @Override public void onActivityDestroyed(Activity activity) { windows.remove(activity); }
    });
  }

  static void page(String url) {
    int asked = ++generation; allowed = false; apply();
    if (app == null) return;
    boolean configured = Sync.prefs(app).getLong("synced", 0) > 0;
    new Thread(() -> {
      boolean allow = false;
      try {
        JSONObject rule = Sync.read("api/document?project=capture&base=" + Uri.encode(CapturePolicy.baseForPage(url)));
        allow = CapturePolicy.mayCapture(configured, rule.optString("role"), rule.optString("access"),
          rule.optBoolean("revoked", true), rule.optString("pageId"), rule.optString("currentPageId"), rule.optBoolean("locked", true));
      } catch (Exception ignored) {}
      boolean decided = allow;
      main.post(() -> { if (asked == generation) { allowed = decided; apply(); } });
    }, "Deaxe-capture").start();
  }

  /** Also called from WebView request threads, so the windows are updated on the main thread. */
  static void accountChanging() { generation++; allowed = false; main.post(CaptureProtection::apply); }

  private static void apply() {
    for (Activity activity : windows) {
      if (allowed) activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      else activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
  }
}
