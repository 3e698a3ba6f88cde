/*
 * Stand-in for the board API at https://board.example/board/, which can't be had here. It keeps one
 * board in memory and answers what the app sends: the GETs of api/document (widget, clock-notice,
 * clock-week, deliveries, capture, task-photo/..., scan) and the PUTs of punch commands, hour edits and
 * task-closing photo uploads, refusing a stale or unknown command with a 409 and its message.
 * Without the session cookie it answers 401. It also stands in for the update server at
 * https://updates.example/: the app's update path answers this app's package, the build's aapt
 * package signed with APK Signature Scheme v2 by the stand-in's key. It listens on port 443 over
 * TLS with stubs/board/board.p12, valid for both names; the JVM's hosts file (stubs/board/hosts)
 * points them at this machine and the same file is its trust store.
 */
package ca.dalvonor.board;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.android.apksig.ApkSigner;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BoardStandIn {
  public static final String SESSION = "session=stand-in";
  public final String accountId = "compte-demo";
  public final JSONArray projects = new JSONArray();
  public final List<JSONObject> tasks = new ArrayList<>(), entries = new ArrayList<>(), uploads = new ArrayList<>();
  public final JSONArray deliveries = new JSONArray();
  /** Inputs of the capture rule for the account; the app adds whether it is configured. */
  public final JSONObject capture = new JSONObject();
  /** The stand-in's certificate, with which the update and the installed app are signed. */
  public X509Certificate certificate;
  /** The last package the update server answered. */
  public byte[] served;
  private PrivateKey key;
  private JSONObject running, meal, notice;
  private HttpsServer server;

  public BoardStandIn() throws Exception {
    project("chantier-nord", "Chantier Nord"); project("chantier-sud", "Chantier Sud");
    task("t-coffrage", "Coffrage mur est", "chantier-nord", 1); task("t-fenetres", "Pose des fenêtres", "chantier-nord", 2);
    task("operation:menage", "Ménage", "chantier-nord", 900); task("t-excavation", "Excavation", "chantier-sud", 1);
    capture.put("role", "worker").put("access", "read").put("revoked", false).put("locked", false);
  }

  private void project(String key, String title) throws Exception { projects.put(new JSONObject().put("project", key).put("title", title)); }

  private void task(String id, String label, String project, int priority) throws Exception {
    tasks.add(new JSONObject().put("id", id).put("label", label).put("project", project).put("open", true)
      .put("priority", priority).put("description", label + " selon les plans.").put("revision", 1).put("taskVersion", "v1"));
  }

  public BoardStandIn start() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    try (FileInputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(input, password); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    key = (PrivateKey) keys.getKey("board", password);
    certificate = (X509Certificate) keys.getCertificate("board");
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("board.example"), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/board/api/document", this::handle);
    server.createContext("/modulfab/widget/ModulfabWidget.apk", this::update);
    server.createContext("/app/widget/ModulfabWidget.apk", this::update);
    server.start();
    return this;
  }

  public void stop() { server.stop(0); }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    int status = 200; JSONObject answer;
    try {
      String cookie = exchange.getRequestHeaders().getFirst("Cookie");
      if (cookie == null || !cookie.contains(SESSION)) { status = 401; answer = new JSONObject().put("error", "Connexion requise"); }
      else if ("PUT".equals(exchange.getRequestMethod()))
        answer = write(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
      else answer = read(query(exchange.getRequestURI().getRawQuery()));
    } catch (Refused refused) {
      status = refused.status; answer = new JSONObject(Map.of("error", refused.getMessage()));
    } catch (Exception broken) {
      status = 400; answer = new JSONObject(Map.of("error", String.valueOf(broken.getMessage())));
    }
    byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }

  /** The update download: 401 without the session cookie, else the package of this build, signed now. */
  private synchronized void update(HttpExchange exchange) throws IOException {
    String cookie = exchange.getRequestHeaders().getFirst("Cookie");
    if (cookie == null || !cookie.contains(SESSION)) { exchange.sendResponseHeaders(401, -1); exchange.close(); return; }
    File signed = File.createTempFile("update", ".apk");
    try {
      new ApkSigner.Builder(List.of(new ApkSigner.SignerConfig.Builder("board", key, List.of(certificate)).build()))
        .setInputApk(new File("target/widget-resources.apk")).setOutputApk(signed)
        .setV1SigningEnabled(false).setV2SigningEnabled(true).setV3SigningEnabled(false).build().sign();
      served = Files.readAllBytes(signed.toPath());
    } catch (Exception broken) {
      throw new IOException(broken);
    } finally { signed.delete(); }
    exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
    exchange.sendResponseHeaders(200, served.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(served); }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> values = new HashMap<>();
    if (raw != null) for (String part : raw.split("&")) {
      String[] pair = part.split("=", 2);
      values.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
    }
    return values;
  }

  private static final class Refused extends Exception {
    final int status;
    Refused(int status, String message) { super(message); this.status = status; }
  }

  private JSONObject read(Map<String, String> query) throws Exception {
    String document = query.getOrDefault("project", "");
    if ("widget".equals(document)) return widget(query.getOrDefault("chantier", ""));
    if ("clock-notice".equals(document)) return new JSONObject().put("completionNotice", notice == null ? JSONObject.NULL : notice);
    if ("deliveries".equals(document)) return new JSONObject().put("deliveries", deliveries);
    if ("capture".equals(document)) return new JSONObject(capture.toString()).put("base", query.get("base"));
    if ("clock-week".equals(document)) {
      JSONArray week = new JSONArray();
      long start = weekStart(LocalDate.parse(query.get("week")));
      for (JSONObject entry : entries) if (!entry.optBoolean("meal") && end(entry) > start && millis(entry, "started_at") < start + 7 * 86_400_000L) week.put(entry);
      return new JSONObject().put("account", new JSONObject().put("id", accountId)).put("sheet", new JSONObject().put("status", "open")).put("entries", week);
    }
    if (document.startsWith("task-photo/")) {
      String[] parts = document.split("/");
      StringBuilder reference = new StringBuilder();
      for (int index = 0; index < parts[2].length(); index += 2) reference.append((char) Integer.parseInt(parts[2].substring(index, index + 2), 16));
      JSONObject task = byReference(reference.toString());
      return new JSONObject().put("title", task.getString("label")).put("revision", task.getInt("revision")).put("taskVersion", task.getString("taskVersion"));
    }
    if ("scan".equals(document)) return scan(query.getOrDefault("chantier", ""), query.getOrDefault("photo", ""));
    throw new Refused(404, "Document inconnu");
  }

  /** The assignment of a photo that an upload of that site brought, as the first or a further photo; none for another. */
  private JSONObject scan(String chantier, String photo) throws Exception {
    for (JSONObject upload : uploads) {
      JSONArray sent = new JSONArray().put(upload), more = upload.getJSONObject("taskCompletion").optJSONArray("photos");
      for (int index = 0; more != null && index < more.length(); index++) sent.put(more.get(index));
      for (int index = 0; index < sent.length(); index++) if (chantier.equals(upload.getString("project")) && photo.equals(sent.getJSONObject(index).getString("id"))) {
        JSONObject task = byReference(upload.getString("reference"));
        return new JSONObject().put("target", new JSONObject().put("label", task.getString("label")).put("group", title(chantier)).put("status", task.getBoolean("open") ? "ouverte" : "fermée"))
          .put("photo", new JSONObject().put("name", sent.getJSONObject(index).getString("name")).put("caption", index == 0 ? upload.getString("caption") : null))
          .put("states", new JSONArray().put(new JSONObject().put("stage", "Photo").put("status", "reçue le " + upload.getString("date"))));
      }
    }
    return new JSONObject().put("target", JSONObject.NULL).put("states", new JSONArray());
  }

  private JSONObject widget(String chantier) throws Exception {
    JSONObject active = running != null ? running : meal;
    String project = active != null ? active.getString("project") : chantier;
    if (title(project).isEmpty()) project = projects.getJSONObject(0).getString("project");
    JSONArray open = new JSONArray(); JSONObject next = null;
    List<JSONObject> ordered = new ArrayList<>(tasks);
    ordered.sort((left, right) -> Integer.compare(left.optInt("priority"), right.optInt("priority")));
    for (JSONObject task : ordered) if (task.getBoolean("open") && project.equals(task.getString("project"))) {
      open.put(task);
      if (next == null && (running == null || !task.getString("id").equals(running.getString("task_id")))) next = task;
    }
    long start = weekStart(LocalDate.now(ZoneId.of("America/Toronto"))), now = System.currentTimeMillis();
    double minutes = 0;
    for (JSONObject entry : entries) if (!entry.optBoolean("meal")) {
      long inside = Math.min(end(entry), start + 7 * 86_400_000L) - Math.max(millis(entry, "started_at"), start);
      if (inside > 0) minutes += inside / 60000.0 - entry.getInt("break_minutes");
    }
    return new JSONObject().put("version", 2).put("accountId", accountId).put("project", project).put("title", title(project))
      .put("inProject", running != null).put("running", running == null ? JSONObject.NULL : running).put("meal", meal == null ? JSONObject.NULL : meal)
      .put("next", next == null ? JSONObject.NULL : next).put("tasks", open).put("projects", projects)
      .put("week", new JSONObject().put("start", Instant.ofEpochMilli(start).toString()).put("end", Instant.ofEpochMilli(start + 7 * 86_400_000L).toString()).put("minutes", Math.max(0, minutes)))
      .put("syncedAt", Instant.ofEpochMilli(now).toString());
  }

  private String title(String project) throws Exception {
    for (int index = 0; index < projects.length(); index++)
      if (projects.getJSONObject(index).getString("project").equals(project)) return projects.getJSONObject(index).getString("title");
    return "";
  }

  private static long weekStart(LocalDate day) {
    return day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(ZoneId.of("America/Toronto")).toInstant().toEpochMilli();
  }

  private static long millis(JSONObject entry, String key) throws Exception { return Instant.parse(entry.getString(key)).toEpochMilli(); }

  private static long end(JSONObject entry) throws Exception { return entry.isNull("ended_at") ? System.currentTimeMillis() : millis(entry, "ended_at"); }

  private JSONObject task(String id, String project) throws Exception {
    for (JSONObject task : tasks) if (task.getString("id").equals(id) && task.getString("project").equals(project) && task.getBoolean("open")) return task;
    throw new Refused(409, "Tâche fermée ou introuvable. Actualise.");
  }

  private JSONObject byReference(String reference) throws Exception {
    for (JSONObject task : tasks) {
      String project = task.getString("project"), id = task.getString("id");
      if (reference.equals(project + ":" + id) || reference.equals(project + ":task:" + id)) return task;
    }
    throw new Refused(404, "Tâche introuvable.");
  }

  /** Opens an entry on a task, as running work or as a meal break. */
  public JSONObject open(String id, JSONObject task, boolean isMeal) throws Exception {
    JSONObject entry = new JSONObject().put("id", id).put("revision", 1).put("project", task.getString("project"))
      .put("task_id", task.getString("id")).put("task_label", task.getString("label")).put("description", task.getString("description"))
      .put("started_at", Instant.now().toString()).put("ended_at", JSONObject.NULL).put("break_minutes", 0).put("locked", 0).put("meal", isMeal);
    entries.add(entry);
    return entry;
  }

  private static void close(JSONObject entry) throws Exception { entry.put("ended_at", Instant.now().toString()).put("revision", entry.getInt("revision") + 1); }

  private static void matches(JSONObject entry, JSONObject command) throws Exception {
    if (entry == null || !entry.getString("id").equals(command.optString("id")) || entry.getInt("revision") != command.optInt("revision"))
      throw new Refused(409, "Le punch a changé. Actualise le widget.");
  }

  private JSONObject write(JSONObject body) throws Exception {
    if (!accountId.equals(body.optString("clientAccountId"))) throw new Refused(409, "Compte refusé.");
    if (body.has("photoUpload")) return upload(body.getJSONObject("photoUpload"));
    JSONObject command = body.getJSONObject("timeEntry"), answer = new JSONObject().put("saved", true);
    String action = command.getString("action");
    if ("in".equals(action)) {
      if (running != null || meal != null) throw new Refused(409, "Un punch est déjà en cours.");
      running = open(command.getString("id"), task(command.getString("taskId"), command.getString("project")), false);
    } else if ("resume-meal".equals(action)) {
      matches(meal, command); close(meal);
      running = open(UUID.randomUUID().toString(), task(meal.getString("task_id"), meal.getString("project")), false); meal = null;
    } else if ("edit".equals(action)) {
      JSONObject entry = null;
      for (JSONObject item : entries) if (item.getString("id").equals(command.getString("id"))) entry = item;
      matches(entry, command);
      entry.put("started_at", command.getString("startedAt")).put("ended_at", command.get("endedAt"))
        .put("break_minutes", command.getInt("breakMinutes")).put("revision", entry.getInt("revision") + 1);
    } else if ("out".equals(action) || "meal".equals(action) || "switch".equals(action) || "complete".equals(action)) {
      matches(running, command);
      JSONObject current = task(running.getString("task_id"), running.getString("project"));
      JSONObject next = "meal".equals(action) || "out".equals(action) ? null : task(command.getString("nextTaskId"), running.getString("project"));
      close(running); running = null;
      if ("meal".equals(action)) meal = open(command.getString("nextId"), current, true);
      if ("complete".equals(action)) current.put("open", false).put("revision", current.getInt("revision") + 1);
      if (next != null) running = open(command.getString("nextId"), next, false);
      if (next != null) answer.put("id", command.getString("id")).put("nextId", command.getString("nextId"));
    } else throw new Refused(409, "Action inconnue : " + action);
    return answer;
  }

  private JSONObject upload(JSONObject photo) throws Exception {
    JSONObject completion = photo.getJSONObject("taskCompletion");
    JSONArray more = completion.optJSONArray("photos");
    JSONObject answer = new JSONObject().put("saved", true).put("completed", true).put("photoCount", 1 + (more == null ? 0 : more.length()));
    for (JSONObject earlier : uploads) if (earlier.getString("id").equals(photo.getString("id"))) return answer;
    JSONObject task = byReference(photo.getString("reference"));
    if (!task.getBoolean("open") || task.getInt("revision") != completion.optInt("revision")) throw new Refused(409, "La tâche a changé. Vérifie cette fermeture.");
    task.put("open", false).put("revision", task.getInt("revision") + 1);
    if (running != null && running.getString("task_id").equals(task.getString("id"))) { notice = new JSONObject().put("id", running.getString("id")); close(running); running = null; }
    uploads.add(photo);
    return answer;
  }
}
