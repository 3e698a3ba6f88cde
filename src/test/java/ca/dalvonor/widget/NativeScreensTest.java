package ca.dalvonor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ca.dalvonor.board.BoardStandIn;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

  /** An image file of that picture, in that format. */
  private static String image(BufferedImage picture, String format) throws Exception {
    File file = File.createTempFile("camera", "." + format);
    ImageIO.write(picture, format, file);
    return file.getPath();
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
    Start.tap(screen, "Ajuster");
    View caption = Start.find(screen.getWindow().getDecorView(), TextView.class, "Pause non payée · minutes");
    ViewGroup form = (ViewGroup) caption.getParent();
    EditText pause = (EditText) form.getChildAt(form.indexOfChild(caption) + 1);
    pause.setText("0");
    Start.tap(screen, "Sauvegarder les heures");
    assertEquals(0, entry.getInt("break_minutes"));
    assertEquals(2, entry.getInt("revision"));
    assertTrue(texts(screen), texts(screen).contains(total(entry, 0)));
  }

  @Test public void aPunchInChosenInThePickerIsConfirmedAndWritten() throws Exception {
    Activity screen = open(new Intent(app, NativeWidgetActivity.class).setAction("in-picker"));
    Start.tap(screen, "2. Pose des fenêtres");
    Start.tap(screen, "Commencer");
    assertTrue(screen.isFinishing());
    assertEquals("t-fenetres", board.entries.get(0).getString("task_id"));
  }

  @Test public void aSwitchToCleanupIsConfirmedOnItsScreenAndWritten() throws Exception {
    clickWidget(R.id.complete); clickWidget(R.id.panel_confirm);
    clickWidget(R.id.cleanup);
    Activity screen = open(shadowOf(app).getNextStartedActivity());
    assertTrue(texts(screen), texts(screen).contains("Prochaine tâche : operation:menage"));
    Start.tap(screen, "Changer · raison facultative");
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
    Start.tap(screen, "Actualiser");
    assertTrue(texts(screen), texts(screen).contains("Coffrage mur est · La tâche a changé de nom. Vérifie cette fermeture."));
    board.tasks.get(0).put("label", "Coffrage mur est");
    Start.tap(screen, "Réessayer les envois");
    assertEquals(1, board.uploads.size());
    assertTrue(texts(screen), texts(screen).contains("Fermetures et photos synchronisées."));
  }

  @Test public void aClosePhotoWithItsNoteIsQueuedSentAndLeadsToTheNextTask() throws Exception {
    clickWidget(R.id.complete); clickWidget(R.id.panel_confirm);
    clickWidget(R.id.finish_task);
    org.robolectric.android.controller.ActivityController<NativeWidgetActivity> controller = Robolectric.buildActivity(NativeWidgetActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    Activity screen = controller.get();
    Start.tap(screen, "Prendre une photo");
    Start.camera(screen, image(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg"));
    Start.find(screen.getWindow().getDecorView(), EditText.class, "").append("Béton");
    controller.pause().resume();
    Start.find(screen.getWindow().getDecorView(), EditText.class, "Béton").append(" coulé");
    Start.tap(screen, "Fermer la tâche");
    assertTrue(texts(screen), texts(screen).contains("Fermeture sauvegardée sur le téléphone"));
    JSONObject upload = board.uploads.get(0);
    assertEquals("chantier-nord:t-coffrage", upload.getString("reference"));
    assertEquals("Béton coulé", upload.getJSONObject("taskCompletion").getString("note"));
    assertEquals(false, board.tasks.get(0).getBoolean("open"));
    screen = open(new Intent(app, NativeWidgetActivity.class).setAction("photo"));
    Start.tap(screen, "Choisir ma prochaine tâche");
    assertTrue(screen.isFinishing());
    assertTrue(Start.texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(1)).contains("Pose des fenêtres"));
  }

  @Test public void aScannedQrShowsTheAssignmentOfAPhotoTheBoardHolds() throws Exception {
    String photo = "0123abcd-0000-0000-0000-000000000000";
    board.uploads.add(new JSONObject().put("id", photo).put("name", photo + ".jpg").put("project", "chantier-nord").put("reference", "chantier-nord:t-fenetres")
      .put("caption", "Pose des fenêtres").put("date", "2026-12-25").put("taskCompletion", new JSONObject().put("photos", new JSONArray())));
    String link = "https://scan-host.example/modulfab/?vue=scan&chantier=chantier-nord&photo=" + photo;
    Activity screen = open(new Intent(app, NativeWidgetActivity.class).setAction("scan"));
    BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 300, 300);
    BufferedImage qr = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) qr.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
    Start.camera(screen, image(qr, "png"));
    assertTrue(texts(screen), texts(screen).contains("Assignation du QR\n  Pose des fenêtres\n  Chantier Nord\n  État : ouverte"));
  }
}
