/*
 * Talks to a JSON HTTP API using the WebView cookie jar as the session, and runs one background
 * refresh loop that fetches the widget document, flushes queued photos, caches the result in
 * private preferences and redraws the widgets. write sends a PUT, and read and readAt send GETs to
 * one of two allowed bases. All three pass the connection to storeCookies, which copies Set-Cookie
 * headers back into the same cookie jar. refresh uses LOCK, busy and again to coalesce calls: a
 * call made during a running pass queues one more pass, and queued callbacks run once, after the
 * final pass.
 */
package ca.dalvonor.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Sync {
  public static final String BASE = "https://board.example/board/";
  private static final Object LOCK = new Object();
  /**
   * Guarded by LOCK; true from the moment a worker thread is started until its last pass finishes.
   */
  private static boolean busy = false;
  /**
   * Guarded by LOCK; set when refresh is called mid-pass so the worker loops once more instead of
   * exiting.
   */
  private static boolean again = false;
  private static final List<Runnable> callbacks = new ArrayList<>();

  /**
   * Every read and write below goes through this one private store, which holds the cached
   * snapshot, project, error text and timestamps.
   */
  public static SharedPreferences prefs(Context context) { return context.getSharedPreferences("widget", Context.MODE_PRIVATE); }

  /**
   * Returns the parsed response only for a 2xx status whose body has saved set to true. Otherwise
   * it throws ApiException for other statuses, IOException for an unconfirmed save, or
   * SecurityException when no session cookie exists.
   */
  static JSONObject write(JSONObject body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "api/document").openConnection();
    connection.setRequestMethod("PUT");
    connection.setDoOutput(true);
    connection.setUseCaches(false);
    // With redirects off, a 3xx arrives as a non-2xx status and fails below instead of being
    // followed.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(6000);
    connection.setReadTimeout(12000);
    String cookie = CookieManager.getInstance().getCookie(connection.getURL().toString());
    // A missing cookie fails before any network traffic, and the SecurityException type lets
    // callers tell a lost session from other errors.
    if (cookie == null || cookie.isEmpty()) throw new SecurityException("Connexion requise");
    connection.setRequestProperty("Cookie", cookie);
    connection.setRequestProperty("Origin", "https://board.example");
    connection.setRequestProperty("Referer", BASE);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Accept", "application/json");
    byte[] payload = body.toString().getBytes("UTF-8");
    // Sends a Content-Length header and streams the payload without buffering; it must be set
    // before getOutputStream.
    connection.setFixedLengthStreamingMode(payload.length);
    try {
      try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
      int status = connection.getResponseCode();
      // Cookies are saved before the body is read, so even error responses renew the session.
      storeCookies(connection);
      // The error stream can be null when the server sends no body, hence the null check below.
      InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
      JSONObject response = new JSONObject();
      if (stream != null) {
        // An unparseable body leaves an empty response object
        try (InputStream in = stream; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
          byte[] chunk = new byte[8192]; int read;
          while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
            // The size is checked after each chunk, so the buffer can pass the limit by at most
            // 8192 bytes; this IOException is not caught by the JSONException handler and
            // propagates.
            if (buffer.size() > 8000000) throw new IOException("Réponse trop volumineuse");
          }
          response = new JSONObject(buffer.toString("UTF-8"));
        } catch (JSONException ignored) { response = new JSONObject(); }
      }
      // For example, status 409 with {"error":"x"} throws ApiException("x", 409); with an
      // unparseable body the default message includes 409.
      if (status < 200 || status >= 300) throw new ApiException(response.optString("error", "Enregistrement non confirmé (" + status + ")"), status);
      if (!response.optBoolean("saved")) throw new IOException("Enregistrement non confirmé. Réessaie.");
      return response;
    } finally { connection.disconnect(); }
  }

  static JSONObject read(String query) throws Exception { return readAt(BASE, query); }

  /**
   * Returns the body only for status 200 with a JSON content type, and maps auth-like outcomes to
   * SecurityException so refresh clears the cached state.
   */
  static JSONObject readAt(String base, String query) throws Exception {
    // Only the two known origins may receive the session cookie
    if (!BASE.equals(base) && !"https://board.example/app/".equals(base))
      throw new SecurityException("Origine refusée");
    URL url = new URL(base + query);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setUseCaches(false);
    connection.setConnectTimeout(6000);
    connection.setReadTimeout(6000);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Origin", "https://board.example");
    connection.setRequestProperty("Referer", BASE);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Cache-Control", "no-cache, no-store");
    connection.setRequestProperty("Pragma", "no-cache");
    String cookie = CookieManager.getInstance().getCookie(connection.getURL().toString());
    if (cookie == null || cookie.isEmpty()) throw new SecurityException("Connexion requise");
    connection.setRequestProperty("Cookie", cookie);
    try {
      int status = connection.getResponseCode();
      storeCookies(connection);
      // Because redirects are not followed, a 302 or 303 arrives here and is treated, like 401, as
      // a lost session.
      if (status == 401 || status == 302 || status == 303) throw new SecurityException("Connexion requise");
      if (status != 200) throw new IOException(status == 403 ? "Accès au tableau refusé (403) — vérifie ton compte dans l’application" : "Lecture indisponible (" + status + ")");
      // A 200 that is not JSON is also treated as needing sign-in.
      if (connection.getContentType() == null || !connection.getContentType().contains("application/json")) throw new SecurityException("Connexion requise");
      try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[8192];
        int read;
        while ((read = stream.read(chunk)) != -1) {
          buffer.write(chunk, 0, read);
          if (buffer.size() > 8000000) throw new IOException("Réponse trop volumineuse");
        }
        // A body that is not a JSON object throws JSONException to the caller.
        return new JSONObject(buffer.toString("UTF-8"));
      }
    } finally { connection.disconnect(); }
  }

  /**
   * Header names are compared case-insensitively. The null key that can hold the status line never
   * matches and is skipped, and flush persists the jar.
   */
  private static void storeCookies(HttpURLConnection connection) {
    Map<String, List<String>> headers = connection.getHeaderFields();
    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) continue;
      for (String value : entry.getValue()) CookieManager.getInstance().setCookie(connection.getURL().toString(), value);
    }
    CookieManager.getInstance().flush();
  }

  /**
   * Only the coalescing check runs on the caller's thread; the network work, preference writes and
   * callbacks all run on the worker.
   */
  public static void refresh(Context c, Runnable callback) {
    // The worker keeps only the application context, never the caller's.
    Context app = c.getApplicationContext();
    synchronized (LOCK) {
      if (callback != null) callbacks.add(callback);
      // A call during a running pass just marks it for repetition; its callback is already queued.
      if (busy) { again = true; return; }
      busy = true;
    }
    new Thread(() -> {
      do {
        try {
          // Recorded before any network call, so the refresh policy sees the attempt even when it
          // fails.
          prefs(app).edit().putLong("attempted", System.currentTimeMillis()).apply();
          JSONObject before = WidgetControls.snapshot(app);
          // The timestamp parameter makes each URL unique, and an unset project encodes as an
          // empty value.
          JSONObject widget = read("api/document?project=widget&_refresh=" + System.currentTimeMillis() + "&chantier=" + URLEncoder.encode(prefs(app).getString("project", ""), "UTF-8"));
          boolean retryPhotos = prefs(app).getBoolean("retryPhotoOutbox", false);
          // The retry flag is consumed once: read, then removed whatever the outcome.
          prefs(app).edit().remove("retryPhotoOutbox").apply();
          // For version 2, a missing accountId throws JSONException, which lands in the generic
          // error branch.
          String account = widget.optInt("version") == 2 ? widget.getString("accountId") : "";
          if (widget.optInt("version") == 2 && PhotoOutbox.flush(app, account, retryPhotos) > 0)
            widget = read("api/document?project=widget&chantier=" + URLEncoder.encode(widget.optString("project"), "UTF-8"));
          // A non-2 version keeps the previous snapshot and only records an error.
          if (widget.optInt("version") != 2) throw new IOException("Version du tableau indisponible");
          prefs(app).edit().putString("snapshot", widget.toString()).putString("project", widget.optString("project"))
            .putLong("synced", System.currentTimeMillis()).remove("error").apply();
          // A running timer takes precedence over a meal break when choosing the timer to track.
          JSONObject timer = before.optJSONObject("running"); if (timer == null) timer = before.optJSONObject("meal");
          // A timer that disappeared on the server may have been completed elsewhere
          boolean replaced = timer != null && before.optString("accountId").equals(widget.optString("accountId")) && widget.optJSONObject("running") == null
            && widget.optJSONObject("meal") == null;
          if (replaced) {
            try {
              // A failed notice lookup is ignored so an otherwise successful sync is not reported
              // as failed.
              JSONObject notice = read("api/document?project=clock-notice").optJSONObject("completionNotice");
              if (notice != null && timer.optString("id").equals(notice.optString("id")))
                prefs(app).edit().putString("panel", "in").putInt("panelIndex", 0).putString("panelSnapshot", widget.toString()).apply();
            } catch (Exception ignored) {}
          }
        } catch (SecurityException auth) {
          // A lost session drops the cached snapshot and panel so the widgets stop showing stale
          // data.
          prefs(app).edit().remove("snapshot").remove("synced").remove("panel").remove("panelSnapshot").putString("error", "Connexion requise — ouvre les réglages ⚙").apply();
        } catch (Exception error) {
          // Other failures keep the previous snapshot and only set the error text.
          prefs(app).edit().putString("error", error.getMessage() == null ? "Actualisation impossible — état précédent" : error.getMessage() + " — état précédent").apply();
        } finally {
          // Runs after every pass whatever the outcome, so widgets always redraw.
          try { DeliveryNotifications.poll(app); } catch (Exception ignored) {}
          BoardWidget.updateAll(app);
        }
        List<Runnable> completed;
        synchronized (LOCK) {
          // continue in a do-while re-tests the true condition, so this starts another full pass.
          if (again) { again = false; continue; }
          // Callbacks are copied and cleared under the lock but run outside it, with busy already
          // false, so a callback that calls refresh starts a new worker.
          busy = false; completed = new ArrayList<>(callbacks); callbacks.clear();
        }
        for (Runnable item : completed) try { item.run(); } catch (Exception ignored) {}
        // Ends the thread; the loop repeats only through the continue above.
        return;
      } while (true);
    }, "Deaxe-widget-sync").start();
  }

  /**
   * Carries the HTTP status alongside the server's error message.
   */
  static final class ApiException extends IOException {
    final int status;
    ApiException(String message, int status) { super(message); this.status = status; }
  }
}
