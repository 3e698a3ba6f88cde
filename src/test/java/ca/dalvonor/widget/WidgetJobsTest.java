/*
 * Drives both home-screen widgets end to end: each test gets a signed-in board from
 * Start.signedIn, then clicks views on widget 1 (large) or 2 (mini) as a launcher would. After
 * each click it waits for Start.settle and reads the rendered text along with the board's entries,
 * tasks and uploads. Commands are checked for what they write, what a refusal shows, and how a
 * command kept after a server failure is resent. Other tests cover the refresh job finishing
 * across overlapping runs, the signed-out state and a queued photo going out on refresh.
 */
package ca.dalvonor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.webkit.CookieManager;

import ca.dalvonor.board.BoardStandIn;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home-screen widgets against the board stand-in, placed and tapped as a launcher does. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
  private BoardStandIn board;
  private Application app;

  @Before public void place() throws Exception {
    app = RuntimeEnvironment.getApplication();
    board = Start.signedIn(BoardWidget.class, MiniWidget.class);
  }

  @After public void stop() { board.stop(); }

  /**
   * Re-read on every call, so each assertion sees the latest widget update.
   */
  private String large() { return Start.texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(1)); }

  private String mini() { return Start.texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(2)); }

  /**
   * The assertion fails if the view has no click handler, and settling lets the triggered work
   * finish before the next check.
   */
  private void click(int widget, int id) throws Exception {
    View target = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(id);
    assertTrue(target.performClick());
    Start.settle();
  }

  @Test public void refreshFillsBothWidgetsFromTheBoard() {
    assertTrue(large(), large().contains("Chantier Nord") && large().contains("○ OUT · SUR CE CHANTIER") && large().contains("Coffrage mur est"));
    assertTrue(large(), large().contains("v1.0 · Dernière lecture"));
    assertTrue(mini(), mini().contains("Chantier Nord") && mini().contains("▾ Coffrage mur est"));
  }

  @Test public void punchInFromThePanelThenOutIsWrittenAndShown() throws Exception {
    click(1, R.id.complete);
    assertTrue(large(), large().contains("CHOISIR MA TÂCHE") && large().contains("▶ Commencer cette tâche"));
    // Stepping to the next choice moves from Coffrage mur est to Pose des fenêtres before
    // confirming the punch-in.
    click(1, R.id.panel_next);
    click(1, R.id.panel_confirm);
    assertTrue(large(), large().contains("● IN · SUR CETTE TÂCHE") && large().contains("Pose des fenêtres") && large().contains("■ PUNCH SORTIE"));
    assertTrue(mini(), mini().contains("IN · 0 h 00 min"));
    click(1, R.id.complete);
    assertTrue(large(), large().contains("○ OUT · SUR CE CHANTIER"));
    assertEquals(1, board.entries.size());
    // In then out leaves one entry, now closed with ended_at set.
    assertFalse(board.entries.get(0).isNull("ended_at"));
  }

  @Test public void mealBreakThenResumeOpensANewEntryOnTheSameTask() throws Exception {
    click(1, R.id.complete); click(1, R.id.panel_confirm);
    click(1, R.id.meal);
    assertTrue(large(), large().contains("🍽 DÎNER · REPRISE AUTOMATIQUE") && large().contains("▶ Reprendre"));
    assertTrue(mini(), mini().contains("▶ Reprendre"));
    click(2, R.id.mini_in);
    assertTrue(large(), large().contains("● IN · SUR CETTE TÂCHE") && large().contains("Coffrage mur est"));
    // The break yields three entries: the one ended at the break, the meal entry at index 1, and
    // the resumed one on the same task.
    assertEquals(3, board.entries.size());
    assertTrue(board.entries.get(1).getBoolean("meal"));
  }

  @Test public void cleanupSwitchesTheRunningPunchToTheCleanupTask() throws Exception {
    click(1, R.id.complete); click(1, R.id.panel_confirm);
    click(1, R.id.cleanup);
    // The switch opens its confirmation screen; it writes when confirmed there.
    assertEquals("switch", shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test public void aRefusedCommandShowsItsMessageAndOffersNoRetry() throws Exception {
    click(1, R.id.complete);
    // Closing the task after the panel opens makes the board refuse the confirm, and a refusal
    // keeps no pendingCommand.
    board.tasks.get(0).put("open", false);
    click(1, R.id.panel_confirm);
    assertTrue(large(), large().contains("Tâche fermée ou introuvable. Actualise."));
    assertFalse(large(), large().contains("Vérifier et réessayer"));
    assertFalse(Sync.prefs(app).contains("pendingCommand"));
  }

  @Test public void aServerErrorKeepsTheCommandForARetryThatResendsIt() throws Exception {
    click(1, R.id.complete);
    // With the board down, the confirm fails and the command is kept for a retry.
    board.stop();
    click(1, R.id.panel_confirm);
    assertTrue(large(), large().contains("Vérifier et réessayer"));
    String pending = Sync.prefs(app).getString("pendingCommand", "");
    board = new BoardStandIn().start();
    click(1, R.id.panel_confirm);
    assertTrue(large(), large().contains("● IN · SUR CETTE TÂCHE"));
    // The new board receives the same entry id as the stored command, so the retry resends it
    // rather than building a fresh one.
    assertEquals(new JSONObject(pending).getJSONObject("timeEntry").getString("id"), board.entries.get(0).getString("id"));
  }

  @Test public void aPeriodicRunStillFinishesWhenAOneOffSyncStartedAndWasStoppedMeanwhile() throws Exception {
    WidgetRefreshJob service = Robolectric.setupService(WidgetRefreshJob.class);
    // Two distinct job ids; stopping the one-off run must not keep the periodic run from
    // finishing.
    JobParameters periodic = new JobParameters(null, null, 17011, null, null, null, 0, false, false, false, null, null, null);
    JobParameters oneOff = new JobParameters(null, null, 17012, null, null, null, 0, false, false, false, null, null, null);
    assertTrue(service.onStartJob(periodic));
    assertTrue(service.onStartJob(oneOff));
    service.onStopJob(oneOff);
    Start.settle();
    assertTrue(shadowOf(service).getIsJobFinished());
  }

  @Test public void withoutTheSessionTheWidgetsAskForSignIn() throws Exception {
    // Clearing cookies drops the session, and clicking the title refreshes into the sign-in state.
    CookieManager.getInstance().removeAllCookies(null);
    click(1, R.id.title);
    assertTrue(large(), large().contains("CONNEXION REQUISE") && large().contains("Connexion requise — ouvre les réglages ⚙"));
    assertTrue(mini(), mini().contains("Connexion requise · toucher ici"));
  }

  @Test public void aQueuedTaskPhotoIsSentOnTheNextRefresh() throws Exception {
    PhotoOutbox.enqueue(app, new JSONObject().put("clientAccountId", board.accountId).put("photoUpload", new JSONObject()
      .put("id", UUID.randomUUID().toString()).put("project", "chantier-nord").put("reference", "chantier-nord:t-coffrage")
      .put("caption", "Coffrage mur est").put("taskCompletion", new JSONObject().put("deferredContext", true))));
    // The title click refreshes, which sends the queued photo, closes the first task and leaves
    // Pose des fenêtres as the task shown.
    click(1, R.id.title);
    assertEquals(1, board.uploads.size());
    assertFalse(board.tasks.get(0).getBoolean("open"));
    assertFalse(PhotoOutbox.pending(app));
    assertTrue(large(), large().contains("Pose des fenêtres"));
  }
}
