/*
 * The README's start: hosts the real WidgetApplication under Robolectric against the board
 * stand-in, places a BoardWidget and a MiniWidget, runs the steps named on the command line and
 * prints what the widgets and the opened screen show. Steps: "MainActivity <action>",
 * "NativeWidgetActivity <action>", "click:<view id>", "tap:<button text>", "camera:<image file>",
 * "refresh" and "signout".
 */
package ca.dalvonor.widget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.TextView;

import ca.dalvonor.board.BoardStandIn;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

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

  /** The view of that kind in a view tree, showing exactly that text unless it is null; or null. */
  static <T extends View> T find(View view, Class<T> kind, String text) {
    if (kind.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return kind.cast(view);
    if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
      T found = find(((ViewGroup) view).getChildAt(index), kind, text);
      if (found != null) return found;
    }
    return null;
  }

  /** Presses the button with that text on the dialog that shows, else on the screen. */
  static void tap(Activity screen, String text) throws InterruptedException {
    Dialog dialog = ShadowDialog.getLatestDialog();
    View button = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), Button.class, text) : null;
    if (button == null) button = find(screen.getWindow().getDecorView(), Button.class, text);
    if (button == null) throw new IllegalArgumentException("No button " + text + " in\n" + texts(screen.getWindow().getDecorView()));
    button.performClick();
    settle();
  }

  /** Answers the screen's last camera request as the camera app does: with that image in its output, or cancelled without one. */
  static void camera(Activity screen, String image) throws Exception {
    ShadowActivity.IntentForResult request = null;
    for (ShadowActivity.IntentForResult next; (next = shadowOf(screen).getNextStartedActivityForResult()) != null; )
      if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction())) request = next;
    if (request == null) throw new IllegalStateException("No camera request");
    if (!image.isEmpty()) try (OutputStream out = screen.getContentResolver().openOutputStream(request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
      out.write(Files.readAllBytes(Paths.get(image)));
    }
    shadowOf(screen).receiveResult(request.intent, image.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
    settle();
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

  /**
   * Starts the board stand-in, installs the app signed with its key, signs the WebView in with its
   * session for the board and the update server and places widgets 1, 2, ...
   */
  @SafeVarargs static BoardStandIn signedIn(Class<? extends BoardWidget>... providers) throws Exception {
    BoardStandIn board = new BoardStandIn().start();
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = PackageArchives.signedBy(List.of(board.certificate));
    CookieManager.getInstance().setCookie(Sync.BASE, BoardStandIn.SESSION);
    CookieManager.getInstance().setCookie("https://updates.example", BoardStandIn.SESSION);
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
        } else if (step.startsWith("tap:") && screen != null) tap(screen, step.substring(4).replace('_', ' '));
        else if (step.startsWith("camera:") && screen != null) camera(screen, step.substring(7));
        else throw new IllegalArgumentException("Unknown step " + step);
        settle();
        for (Intent next; opened == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) if (next.getComponent() != null) opened = next;
        if (opened != null) { screen = opened.getComponent().getClassName().endsWith("MainActivity") ? Robolectric.buildActivity(MainActivity.class, opened).setup().get() : Robolectric.buildActivity(NativeWidgetActivity.class, opened).setup().get(); settle(); }
        System.out.println("== " + step + "\n-- BoardWidget\n" + texts(widgets.getViewFor(large)) + "-- MiniWidget\n" + texts(widgets.getViewFor(mini)));
        if (screen != null) System.out.println("-- " + screen.getClass().getSimpleName() + " " + screen.getIntent().getAction() + "\n" + texts(screen.getWindow().getDecorView()));
      }
    } finally { board.stop(); }
  }
}
