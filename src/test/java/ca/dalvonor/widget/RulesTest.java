/*
 * Checks the pure helpers the widget jobs rely on, using hand-picked inputs on each side of a
 * boundary. It covers quarter-hour rounding and per-day overlap, refresh and staleness timing,
 * capture gating, command building and task ordering. It also covers the photo outbox on disk,
 * laser packet framing and QR link checks. The snapshot, upload and packet helpers build fresh
 * inputs on each call, and the outbox test writes to its own temporary directory.
 */
package ca.dalvonor.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pure rules the widget jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  /**
   * Milliseconds in one hour, so 24 * HOUR marks the start of day two in the overlap cases.
   */
  private static final long HOUR = 3_600_000L;

  @Test public void clockRoundsToTheQuarterHourAndSharesTheBreakAcrossDays() {
    // 127.4 rounds down to 120 while 127.5 rounds up to 135, so the cut sits exactly at the
    // midpoint between two quarter-hour marks.
    assertEquals(120, ClockRounding.minutes(127.4));
    assertEquals(135, ClockRounding.minutes(127.5));
    // 22:00 to 02:00 with a 60-minute break: 120 minutes on the second day, less half the break.
    assertEquals(90.0, ClockRounding.overlap(22 * HOUR, 26 * HOUR, 24 * HOUR, 48 * HOUR, 60), 1e-9);
    // Arguments are start, end, day start, day end and break minutes; an entry from 0 to 2 hours
    // lies wholly before the 24 to 48 hour day, so it yields 0.
    assertEquals(0.0, ClockRounding.overlap(0, 2 * HOUR, 24 * HOUR, 48 * HOUR, 0), 1e-9);
    // The hour from 24 to 25 lies inside the day, yet a 90-minute break gives 0 rather than 60 -
    // 90 = -30, so the break never drives the result below zero.
    assertEquals(0.0, ClockRounding.overlap(24 * HOUR, 25 * HOUR, 24 * HOUR, 48 * HOUR, 90), 1e-9);
  }

  @Test public void refreshIsDueByEventActiveOrIdleIntervalAndDataGoesStaleAfterTwoMinutes() {
    // With the first flag false nothing is due, even with every other flag set and 99,999 ms
    // elapsed.
    assertFalse(RefreshPolicy.due(false, true, true, true, true, 100_000, 1));
    // Fourth flag set: due after only 10,000 ms.
    assertTrue(RefreshPolicy.due(true, true, true, true, false, 100_000, 90_000));
    // With only the fifth flag set, 10,000 ms is not enough, but 60,000 ms is, on the next line.
    assertFalse(RefreshPolicy.due(true, true, true, false, true, 100_000, 90_000));
    assertTrue(RefreshPolicy.due(true, true, true, false, true, 160_000, 100_000));
    // With both fourth and fifth flags clear, 299,999 ms is still too short.
    assertFalse(RefreshPolicy.due(true, true, true, false, false, 399_999, 100_000));
    // A last time later than now counts as due.
    assertTrue(RefreshPolicy.due(true, true, true, false, false, 100_000, 200_000));
    // Data goes stale at an age of exactly 120,000 ms; 119,999 is still fresh, and a last time of
    // 0 is always stale against a real clock.
    assertFalse(RefreshPolicy.stale(219_999, 100_000));
    assertTrue(RefreshPolicy.stale(220_000, 100_000));
    assertTrue(RefreshPolicy.stale(100_000, 0));
  }

  @Test public void captureIsAllowedOnlyForTheOwnerWithAdminAccessOnTheMatchingPage() {
    // The base keeps the page URL up to its last slash, and a null page falls back to the main
    // base.
    assertEquals("https://widget-host.example/app/", CapturePolicy.baseForPage("https://widget-host.example/app/x"));
    assertEquals("https://widget-host.example/main/", CapturePolicy.baseForPage(null));
    assertTrue(CapturePolicy.mayCapture(true, "owner", "admin", false, "p", "p", false));
    assertFalse(CapturePolicy.mayCapture(false, "owner", "admin", false, "p", "p", false));
    // Every refusal below flips one argument from the passing case above: the first flag, the
    // owner role, the fourth flag, empty page ids (refused even though equal) and mismatched page
    // ids.
    assertFalse(CapturePolicy.mayCapture(true, "worker", "admin", false, "p", "p", false));
    assertFalse(CapturePolicy.mayCapture(true, "owner", "admin", true, "p", "p", false));
    assertFalse(CapturePolicy.mayCapture(true, "owner", "admin", false, "", "", false));
    assertFalse(CapturePolicy.mayCapture(true, "owner", "admin", false, "p", "q", false));
  }

  /**
   * Absent entries are stored as JSONObject.NULL, so the running and meal keys always exist and
   * only their values vary.
   */
  private static JSONObject snapshot(JSONObject running, JSONObject meal) throws Exception {
    return new JSONObject().put("accountId", "a").put("project", "p").put("running", running == null ? JSONObject.NULL : running)
      .put("meal", meal == null ? JSONObject.NULL : meal);
  }

  @Test public void commandsActOnTheRightEntryAndRefuseAStaleState() throws Exception {
    JSONObject running = new JSONObject().put("id", "r").put("revision", 3), task = new JSONObject().put("id", "t").put("project", "p");
    // With nothing running, "in" copies the snapshot account into clientAccountId and the chosen
    // task id into timeEntry.taskId.
    JSONObject in = WidgetCommand.create(snapshot(null, null), "in", task);
    assertEquals("a", in.getString("clientAccountId"));
    assertEquals("t", in.getJSONObject("timeEntry").getString("taskId"));
    // Refused cases: "in" while an entry runs, a task from another project, "switch" without a
    // task and "out" with nothing running.
    assertThrows(Exception.class, () -> WidgetCommand.create(snapshot(running, null), "in", task));
    assertThrows(Exception.class, () -> WidgetCommand.create(snapshot(null, null), "in", new JSONObject().put("id", "t").put("project", "other")));
    assertThrows(Exception.class, () -> WidgetCommand.create(snapshot(running, null), "switch", null));
    // A meal break carries the running entry's revision 3 and names a next entry id, but no next
    // task.
    JSONObject meal = WidgetCommand.create(snapshot(running, null), "meal", null).getJSONObject("timeEntry");
    assertEquals(3, meal.getInt("revision"));
    assertTrue(meal.has("nextId") && !meal.has("nextTaskId"));
    // Resuming a meal targets the meal entry's own id "m".
    JSONObject resume = WidgetCommand.create(snapshot(null, new JSONObject().put("id", "m").put("revision", 1)), "resume-meal", null).getJSONObject("timeEntry");
    assertEquals("m", resume.getString("id"));
    assertThrows(Exception.class, () -> WidgetCommand.create(snapshot(null, null), "out", null));
  }

  @Test public void taskChoicesHideTheRunningTaskOtherProjectsAndClosedTasksInPriorityOrder() throws Exception {
    JSONArray tasks = new JSONArray()
      .put(new JSONObject().put("id", "late").put("project", "p").put("open", true))
      .put(new JSONObject().put("id", "first").put("project", "p").put("open", true).put("priority", 1))
      .put(new JSONObject().put("id", "operation:chargement").put("project", "p").put("open", true).put("priority", 2))
      .put(new JSONObject().put("id", "operation:dechargement").put("project", "p").put("open", true))
      .put(new JSONObject().put("id", "closed").put("project", "p").put("open", false))
      .put(new JSONObject().put("id", "away").put("project", "q").put("open", true));
    // The running entry is operation:dechargement. Its row and operation:chargement both drop out,
    // along with the closed and other-project rows. That leaves first (priority 1) ahead of late
    // (no priority).
    JSONObject unloading = new JSONObject().put("project", "p").put("task_id", "operation:dechargement");
    List<JSONObject> choices = WidgetTaskChoices.ordered(snapshot(unloading, null).put("tasks", tasks));
    assertEquals(2, choices.size());
    assertEquals("first", choices.get(0).getString("id"));
    assertEquals("late", choices.get(1).getString("id"));
    // With a meal entry and nothing running, no task is offered.
    assertTrue(WidgetTaskChoices.ordered(snapshot(null, new JSONObject()).put("tasks", tasks)).isEmpty());
  }

  /**
   * A minimal outbox item whose close waits for server context; its caption "Mur" is what the
   * context title is compared against.
   */
  private static JSONObject upload(String id, String account) throws Exception {
    return new JSONObject().put("clientAccountId", account).put("photoUpload", new JSONObject().put("id", id)
      .put("caption", "Mur").put("taskCompletion", new JSONObject().put("deferredContext", true)));
  }

  @Test public void theOutboxHoldsARejectedCloseUntilARetry() throws Exception {
    PhotoOutboxStore store = new PhotoOutboxStore(Files.createTempDirectory("outbox").toFile());
    String first = "00000000-0000-0000-0000-000000000001", second = "00000000-0000-0000-0000-000000000002";
    store.enqueue(upload(first, "a"));
    // The pause keeps the two writes apart in time, so the order between the two items is fixed.
    Thread.sleep(20);
    store.enqueue(upload(second, "a"));
    // An id already queued under another account is refused, as is an id that looks like a path.
    assertThrows(Exception.class, () -> store.enqueue(upload(first, "b")));
    assertThrows(Exception.class, () -> store.enqueue(upload("../x", "a")));
    String[] title = {"Mur renommé"};
    PhotoOutboxStore.Transport transport = new PhotoOutboxStore.Transport() {
      // The context title differs from the caption, so the close is rejected until the title is
      // set back to "Mur".
      @Override public JSONObject context(JSONObject upload) throws Exception { return new JSONObject().put("title", title[0]).put("revision", 2).put("taskVersion", "v2"); }
      @Override public JSONObject send(JSONObject item) throws Exception { return new JSONObject().put("saved", true).put("completed", true).put("photoCount", 1); }
    };
    // Nothing is sent, and the rejected item gains a localError.
    assertEquals(0, store.flush("a", transport, false));
    // The rejected close is rewritten with its error, so it moves behind the untouched one.
    assertEquals("La tâche a changé de nom. Vérifie cette fermeture.", store.items("a").get(1).getString("localError"));
    title[0] = "Mur";
    // With titles matching, one item goes out; the one holding localError then stays until a flush
    // whose last argument is true sends it.
    assertEquals(1, store.flush("a", transport, false));
    assertEquals(0, store.flush("a", transport, false));
    assertEquals(1, store.flush("a", transport, true));
    assertFalse(store.hasPending());
  }

  /**
   * A 20-byte frame with fixed leading bytes and the distance as a little-endian float at offset
   * 7. Byte 19 is a checksum over bytes 0 to 18: the register starts at 0xAA, and each byte is
   * XORed in, then shifted left eight times. After each shift the register is XORed with 0xA6 if
   * the top bit had been set, and masked to one byte.
   */
  private static byte[] packet(float metres) {
    byte[] p = new byte[20];
    p[0] = (byte) 0xC0; p[1] = 0x55; p[2] = 0x10; p[3] = 1 << 2;
    java.nio.ByteBuffer.wrap(p).order(java.nio.ByteOrder.LITTLE_ENDIAN).putFloat(7, metres);
    int crc = 0xAA;
    for (int i = 0; i < 19; i++) {
      crc ^= p[i] & 0xff;
      for (int b = 0; b < 8; b++) crc = ((crc << 1) ^ ((crc & 0x80) != 0 ? 0xA6 : 0)) & 0xff;
    }
    p[19] = (byte) crc;
    return p;
  }

  @Test public void laserPacketsAreFramedAcrossChunksAndCheckedBeforeUse() {
    BoschPacketReader reader = new BoschPacketReader();
    byte[] good = packet(2.5f), bad = packet(3f);
    bad[19] ^= 1;
    // Two junk bytes and the first four frame bytes yield nothing yet; the reader must skip the
    // junk and keep the partial frame.
    assertNull(reader.push(new byte[]{1, 2, good[0], good[1], good[2], good[3]}));
    byte[] read = reader.push(Arrays.copyOfRange(good, 4, 20));
    assertArrayEquals(good, read);
    assertEquals(2.5f, BoschPacketReader.distance(read), 0f);
    // A single flipped checksum bit makes the whole frame rejected.
    assertNull(reader.push(bad));
    // The checksum is right, but 600 metres is refused, so validity also bounds the distance.
    assertFalse(BoschPacketReader.valid(packet(600f)));
  }

  @Test public void aScannedQrIsRefusedOffTheTrustedLinkOrWhenNoneIsFound() throws Exception {
    String link = "https://scan-host.example/modulfab/?vue=scan&chantier=chantier-nord&photo=0123abcd-0000-0000-0000-000000000000";
    // A link on another host, or one carrying user info before the host, is refused, and an
    // all-black 10 x 10 image holds no code to decode.
    assertThrows(Exception.class, () -> WidgetQr.parse(link.replace("scan-host", "other-host")));
    assertThrows(Exception.class, () -> WidgetQr.parse(link.replace("https://", "https://user@")));
    assertThrows(Exception.class, () -> WidgetQr.decode(new int[100], 10, 10));
  }
}
