package ca.dalvonor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ca.dalvonor.board.BoardStandIn;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The native screens the widgets open, against the board stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeScreensTest {
  private BoardStandIn board;
  private Application app;

  @Before public void place() throws Exception {
    app = RuntimeEnvironment.getApplication();
    board = Start.signedIn(BoardWidget.class);
  }

  @After public void stop() { board.stop(); }

  private Activity open(Intent intent) throws Exception {
    Activity screen = Robolectric.buildActivity(NativeWidgetActivity.class, intent).setup().get();
    Start.settle();
    return screen;
  }

  private static String texts(Activity screen) { return Start.texts(screen.getWindow().getDecorView()); }

  private static View find(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
    if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
      View found = find(((ViewGroup) view).getChildAt(index), text);
      if (found != null) return found;
    }
    return null;
  }

  private static void tap(Activity screen, String text) throws Exception {
    View button = find(screen.getWindow().getDecorView(), text);
    assertNotNull(text + " in\n" + texts(screen), button);
    button.performClick();
    Start.settle();
  }

  private void clickWidget(int id) throws Exception {
    shadowOf(AppWidgetManager.getInstance(app)).getViewFor(1).findViewById(id).performClick();
    Start.settle();
  }

  /** A closed entry of today ending now and lasting up to 135 minutes, with a 30-minute break. */
  private JSONObject entryOfToday() throws Exception {
    ZoneId quebec = ZoneId.of("America/Toronto");
    long now = System.currentTimeMillis(), dayStart = LocalDate.now(quebec).atStartOfDay(quebec).toInstant().toEpochMilli();
    JSONObject entry = board.open("e-today", board.tasks.get(0), false);
    entry.put("started_at", Instant.ofEpochMilli(Math.max(dayStart, now - 135 * 60000L)).toString())
      .put("ended_at", Instant.ofEpochMilli(now).toString()).put("break_minutes", 30);
    return entry;
  }

  private static String total(JSONObject entry, int breakMinutes) throws Exception {
    double minutes = (Instant.parse(entry.getString("ended_at")).toEpochMilli() - Instant.parse(entry.getString("started_at")).toEpochMilli()) / 60000.0;
    return "TOTAL : " + BoardWidget.hours(Math.max(0, minutes - breakMinutes));
  }

  @Test public void hoursListsTodaysEntriesAndTheirRoundedTotal() throws Exception {
    JSONObject entry = entryOfToday();
    Activity screen = open(new Intent(app, NativeWidgetActivity.class).setAction("hours"));
    assertTrue(texts(screen), texts(screen).contains("Coffrage mur est") && texts(screen).contains(total(entry, 30)));
  }

  @Test public void anHourEditIsSavedAndTheScreenReloads() throws Exception {
    JSONObject entry = entryOfToday();
    Activity screen = open(new Intent(app, NativeWidgetActivity.class).setAction("hours"));
    tap(screen, "Ajuster");
    View caption = find(screen.getWindow().getDecorView(), "Pause non payée · minutes");
    ViewGroup form = (ViewGroup) caption.getParent();
    EditText pause = (EditText) form.getChildAt(form.indexOfChild(caption) + 1);
    pause.setText("0");
    tap(screen, "Sauvegarder les heures");
    assertEquals(0, entry.getInt("break_minutes"));
    assertEquals(2, entry.getInt("revision"));
    assertTrue(texts(screen), texts(screen).contains(total(entry, 0)));
  }

  @Test public void aPunchInChosenInThePickerIsConfirmedAndWritten() throws Exception {
    Activity screen = open(new Intent(app, NativeWidgetActivity.class).setAction("in-picker"));
    tap(screen, "2. Pose des fenêtres");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Start.settle();
    assertTrue(screen.isFinishing());
    assertEquals("t-fenetres", board.entries.get(0).getString("task_id"));
  }

  @Test public void aSwitchToCleanupIsConfirmedOnItsScreenAndWritten() throws Exception {
    clickWidget(R.id.complete); clickWidget(R.id.panel_confirm);
    clickWidget(R.id.cleanup);
    Activity screen = open(shadowOf(app).getNextStartedActivity());
    assertTrue(texts(screen), texts(screen).contains("Prochaine tâche : operation:menage"));
    tap(screen, "Changer · raison facultative");
    assertTrue(screen.isFinishing());
    assertEquals("operation:menage", board.entries.get(1).getString("task_id"));
    String widget = Start.texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(1));
    assertTrue(widget, widget.contains("Changement enregistré."));
  }

  @Test public void theStatusScreenRetriesQueuedClosesAndShowsTheirError() throws Exception {
    board.tasks.get(0).put("label", "Coffrage renommé");
    PhotoOutbox.enqueue(app, new JSONObject().put("clientAccountId", board.accountId).put("photoUpload", new JSONObject()
      .put("id", "00000000-0000-0000-0000-000000000001").put("project", "chantier-nord").put("reference", "chantier-nord:t-coffrage")
      .put("caption", "Coffrage mur est").put("taskCompletion", new JSONObject().put("deferredContext", true))));
    Start.settle();
    Activity screen = open(new Intent(app, NativeWidgetActivity.class).setAction("widget-status"));
    tap(screen, "Actualiser");
    assertTrue(texts(screen), texts(screen).contains("Coffrage mur est · La tâche a changé de nom. Vérifie cette fermeture."));
    board.tasks.get(0).put("label", "Coffrage mur est");
    tap(screen, "Réessayer les envois");
    assertEquals(1, board.uploads.size());
    assertTrue(texts(screen), texts(screen).contains("Fermetures et photos synchronisées."));
  }
}
