/*
 * Wraps one lazily built `PhotoOutboxStore` kept under the app's files directory in
 * `photo-outbox`. `enqueue` saves an item and then asks `WidgetRefreshJob` to schedule and request
 * a sync. `flush` sends queued items through a Transport that reads task context with `Sync.read`
 * and writes with `Sync.write`. Afterwards it stores a status message in the `Sync` preferences.
 */
package ca.dalvonor.widget;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class PhotoOutbox {
  private static PhotoOutboxStore store;

  /**
   * Synchronized so that concurrent first calls share one store; the context of the first call
   * fixes the directory for the process.
   */
  private static synchronized PhotoOutboxStore store(Context context) {
    if (store != null) return store;

    store = new PhotoOutboxStore(new File(context.getFilesDir(), "photo-outbox"));
    return store;
  }

  static boolean pending(Context context) { return store(context).hasPending(); }

  static List<JSONObject> items(Context context, String accountId) throws Exception {
    return store(context).items(accountId);
  }

  static void enqueue(Context context, JSONObject item) throws Exception {
    store(context).enqueue(item);
    WidgetRefreshJob.ensure(context);
    WidgetRefreshJob.requestSync(context);

  }

  static int flush(Context context, String accountId, boolean retry) throws Exception {
    int sent = store(context).flush(accountId, new PhotoOutboxStore.Transport() {
      @Override public JSONObject context(JSONObject upload) throws Exception {
        // The task reference is hex-encoded into the document key.
        StringBuilder hex = new StringBuilder();
        for (char value : upload.getString("reference").toCharArray()) {
          // Each char becomes at least two lowercase hex digits, e.g. "A7" gives "4137"; a char
          // above 0xFF yields more than two.
          hex.append(String.format(Locale.ROOT, "%02x", (int) value));
        }

        return Sync.read("api/document?project=" + Uri.encode("task-photo/" + upload.getString("project") + "/" + hex));
      }

      @Override public JSONObject send(JSONObject action) throws Exception {
        try {
          return Sync.write(action);
        } catch (Sync.ApiException failure) {
          // Server errors, timeouts and rate limits are retried; other client errors are final.
          if (failure.status >= 500 || failure.status == 408 || failure.status == 429) throw failure;
          // A `Rejected` makes the store record a `localError` on the item and stop the pass
          // instead of retrying it later as transient.
          throw new PhotoOutboxStore.Rejected(failure.getMessage());
        }
      }
    }, retry);
    // Counted after the pass, so items left with a `localError` still count as pending.
    int pending = items(context, accountId).size();
    // When nothing was sent and nothing remains, the previous control message is left untouched.
    if (sent > 0 || pending > 0) {
      Sync.prefs(context).edit()
        .putString("controlMessage", pending > 0 ? pending + " fermeture(s) sauvegardée(s) sur le téléphone · en attente" : "Fermetures et photos synchronisées.")
        .apply();
    }
    return sent;
  }
}
