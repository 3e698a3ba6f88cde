/*
 * The README's start: hosts the real WidgetApplication under Robolectric against the board
 * stand-in, places a BoardWidget and a MiniWidget, runs the steps named on the command line and
 * prints what the widgets and the opened screen show. Steps: "MainActivity <action>",
 * "NativeWidgetActivity <action>", "click:<view id>", "refresh" and "signout".
 */
package ca.dalvonor.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import ca.dalvonor.board.BoardStandIn;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public final class Start {
  public static void main(String[] args) {
    System.setProperty("start.steps", String.join(" ", args));
    Result result = new JUnitCore().run(Start.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** Runs the main looper until no worker thread of the app is left. */
  static void settle() throws InterruptedException {
    for (int quiet = 0; quiet < 3; ) {
      shadowOf(Looper.getMainLooper()).idle();
      boolean working = Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("Deaxe-"));
      quiet = working ? 0 : quiet + 1;
      Thread.sleep(20);
    }
  }

  /** Texts of the visible text views of a view tree, one per line. */
  static String texts(View root) {
    StringBuilder out = new StringBuilder();
    Deque<View> views = new ArrayDeque<>(); views.push(root);
    while (!views.isEmpty()) {
      View view = views.pop();
      if (view.getVisibility() != View.VISIBLE) continue;
      if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append("  ").append(((TextView) view).getText()).append('\n');
      if (view instanceof ViewGroup) for (int index = ((ViewGroup) view).getChildCount() - 1; index >= 0; index--) views.push(((ViewGroup) view).getChildAt(index));
    }
    return out.toString();
  }

  /** Binds a widget of that provider as a launcher does and sends it the first update. */
  static int place(Class<? extends BoardWidget> provider, int id) {
    Application app = RuntimeEnvironment.getApplication();
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = new ComponentName(app, provider);
    shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, info);
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    return id;
  }

  /** Starts the board stand-in, signs the WebView in with its session and places widgets 1, 2, ... */
  @SafeVarargs static BoardStandIn signedIn(Class<? extends BoardWidget>... providers) throws Exception {
    BoardStandIn board = new BoardStandIn().start();
    CookieManager.getInstance().setCookie(Sync.BASE, BoardStandIn.SESSION);
    for (int index = 0; index < providers.length; index++) place(providers[index], index + 1);
    settle();
    return board;
  }

  @Test public void start() throws Exception {
    BoardStandIn board = signedIn(BoardWidget.class, MiniWidget.class);
    try {
      Application app = RuntimeEnvironment.getApplication();
      ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
      int large = 1, mini = 2;
      Activity screen = null;
      Deque<String> steps = new ArrayDeque<>(Arrays.asList(System.getProperty("start.steps", "").trim().split("\\s+")));
      while (!steps.isEmpty()) {
        String step = steps.pop();
        if (step.isEmpty()) continue;
        Intent opened = null;
        if (step.equals("MainActivity") || step.equals("NativeWidgetActivity"))
          opened = new Intent(app, step.equals("MainActivity") ? MainActivity.class : NativeWidgetActivity.class).setAction(step = steps.isEmpty() ? "" : steps.pop());
        else if (step.equals("refresh")) Sync.refresh(app, null);
        else if (step.equals("signout")) CookieManager.getInstance().removeAllCookies(null);
        else if (step.startsWith("click:")) {
          int id = app.getResources().getIdentifier(step.substring(6), "id", app.getPackageName());
          View target = widgets.getViewFor(large).findViewById(id);
          if (target == null) target = widgets.getViewFor(mini).findViewById(id);
          if (target == null && screen != null) target = screen.findViewById(id);
          if (target == null) throw new IllegalArgumentException("No view " + step.substring(6));
          target.performClick();
        } else throw new IllegalArgumentException("Unknown step " + step);
        settle();
        if (opened == null) opened = shadowOf(app).getNextStartedActivity();
        if (opened != null) { screen = opened.getComponent().getClassName().endsWith("MainActivity") ? Robolectric.buildActivity(MainActivity.class, opened).setup().get() : Robolectric.buildActivity(NativeWidgetActivity.class, opened).setup().get(); settle(); }
        System.out.println("== " + step + "\n-- BoardWidget\n" + texts(widgets.getViewFor(large)) + "-- MiniWidget\n" + texts(widgets.getViewFor(mini)));
        if (screen != null) System.out.println("-- " + screen.getClass().getSimpleName() + " " + screen.getIntent().getAction() + "\n" + texts(screen.getWindow().getDecorView()));
      }
    } finally { board.stop(); }
  }
}
