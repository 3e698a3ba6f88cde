/*
 * Keeps queued closure uploads as one JSON file per photo id and sends them through a Transport.
 * `enqueue`, `items` and `flush` are synchronized on the store; `hasPending` is not. `flush` walks
 * the files oldest first. It stops at the first failure, so later items for the account wait
 * behind it.
 */
package ca.dalvonor.widget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhotoOutboxStore {
  /**
   * Marks a failure that retrying will not cure; `flush` saves its message as the item's
   * `localError`.
   */
  static final class Rejected extends IOException {
    Rejected(String message) { super(message); }
  }

  interface Transport {
    JSONObject context(JSONObject upload) throws Exception;
    JSONObject send(JSONObject item) throws Exception;
  }

  private final File directory;

  PhotoOutboxStore(File directory) { this.directory = directory; }

  private JSONObject read(File file) throws Exception {
    return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
  }

  private void write(File file, JSONObject value) throws Exception {
    if (!directory.exists() && !directory.mkdirs()) throw new IOException("Sauvegarde locale impossible. Garde les photos ouvertes.");
    // Write to a temporary file first, then replace the target atomically.
    File temporary = new File(directory, file.getName() + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temporary)) {
      output.write(value.toString().getBytes("UTF-8"));
      // Syncing before the move means the replaced file holds the complete JSON even after a
      // crash.
      output.getFD().sync();
    }
    Files.move(temporary.toPath(), file.toPath(),
      StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
  }

  synchronized void enqueue(JSONObject item) throws Exception {
    String identifier = item.getJSONObject("photoUpload").getString("id");
    // Exactly 36 characters of lowercase hex or hyphen, which also keeps path separators out of
    // the file name.
    if (!identifier.matches("[a-f0-9-]{36}"))
      throw new IOException("Identifiant photo invalide.");

    File file = new File(directory, identifier + ".json");
    // Re-enqueueing the same id for the same account does nothing; for a different account it
    // throws, and the stored item is kept.
    if (file.exists()) {
      if (!read(file).getString("clientAccountId").equals(item.getString("clientAccountId"))) {
        throw new IOException("Ces photos appartiennent à un autre compte.");
      }
      return;
    }

    // Copied through its string form so adding `queuedAt` does not change the caller's object.
    JSONObject stored = new JSONObject(item.toString());
    stored.put("queuedAt", System.currentTimeMillis());
    write(file, stored);
  }

  private File[] files() {
    File[] values = directory.listFiles((ignored, name) -> name.endsWith(".json"));
    if (values == null) return new File[0];
    // Oldest modification first, with the name breaking ties. Every `write` replaces the file with
    // a fresh one, so a rewritten item moves behind the untouched ones.
    Arrays.sort(values, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
    return values;
  }

  boolean hasPending() { return files().length > 0; }

  synchronized List<JSONObject> items(String accountId) throws Exception {
    List<JSONObject> result = new ArrayList<>();
    for (File file : files()) {
      JSONObject value = read(file);
      if (accountId.equals(value.optString("clientAccountId"))) result.add(value);
    }
    return result;
  }

  synchronized int flush(String accountId, Transport transport, boolean retryLocalErrors) throws Exception {
    int sent = 0;
    for (File file : files()) {
      JSONObject item = read(file);
      if (!accountId.equals(item.optString("clientAccountId"))) continue;
      // An item holding a `localError` blocks the rest of this account's queue unless
      // `retryLocalErrors` is set; it is not skipped.
      if (item.has("localError") && !retryLocalErrors) return sent;

      try {
        JSONObject photoUpload = item.getJSONObject("photoUpload");
        JSONObject taskCompletion = photoUpload.getJSONObject("taskCompletion");
        // The fetched revision and version are written to disk before sending, so a later send
        // failure does not fetch the context again. A title mismatch becomes a `Rejected`.
        if (taskCompletion.optBoolean("deferredContext")) {
          JSONObject context = transport.context(photoUpload);
          if (!photoUpload.getString("caption").equals(context.getString("title")))
            throw new Rejected("La tâche a changé de nom. Vérifie cette fermeture.");
          taskCompletion.put("revision", context.getInt("revision"))
            .put("taskVersion", context.getString("taskVersion"));
          taskCompletion.remove("deferredContext");
          item.remove("localError");
          write(file, item);
        }

        JSONObject response = transport.send(item);
        JSONArray photos = taskCompletion.optJSONArray("photos");
        // This photo plus any extra photos, e.g. two entries in `photos` gives 3.
        int expected = 1 + (photos == null ? 0 : photos.length());
        if (!response.optBoolean("saved") ||
          (!response.optBoolean("completed") && !response.optBoolean("recurring")) ||
          response.optInt("photoCount") != expected) {
          throw new IOException("Fermeture non confirmée. Photos conservées.");
        }
        // If deletion fails the pass stops uncounted, and the file stays for a later resend.
        if (!file.delete()) throw new IOException("Envoi confirmé; nettoyage local en attente.");
        sent += 1;
      } catch (Rejected rejected) {
        item.put("localError", rejected.getMessage());
        write(file, item);
        return sent;
      } catch (Exception failure) {
        return sent;
      }
    }
    return sent;
  }
}
