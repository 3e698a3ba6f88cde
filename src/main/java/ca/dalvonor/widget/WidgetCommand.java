/*
 * Builds the request body for a clock action from the cached widget snapshot (meta) and an
 * optional task, then wraps it with the client's account id.
 */
package ca.dalvonor.widget;

import java.util.UUID;

import org.json.JSONObject;

public final class WidgetCommand {
  static JSONObject envelope(JSONObject meta, JSONObject timeEntry) throws Exception {
    return new JSONObject().put("clientAccountId", meta.getString("accountId")).put("timeEntry", timeEntry);
  }

  static JSONObject create(JSONObject meta, String action, JSONObject task) throws Exception {
    // A task without a project key passes this check.
    if (task != null && task.has("project") && !meta.optString("project").equals(task.optString("project")))
      throw new Exception("Tâche d’un autre chantier.");
    JSONObject running = meta.optJSONObject("running"), meal = meta.optJSONObject("meal");
    JSONObject body = new JSONObject();
    if ("in".equals(action)) {
      // Starting requires no running timer, no meal break and a chosen task.
      if (running != null || meal != null || task == null)
        throw new Exception("Actualise le punch avant de commencer.");
      body.put("action", "in").put("id", UUID.randomUUID().toString())
        .put("project", meta.getString("project")).put("taskId", task.getString("id"));
    } else {
      // resume-meal acts on the meal entry, and every other action acts on the running one,
      // echoing its id and revision.
      JSONObject target = "resume-meal".equals(action) ? meal : running;
      if (target == null) throw new Exception("Aucun punch correspondant. Actualise.");
      body.put("action", action).put("id", target.getString("id"))
        .put("revision", target.getInt("revision"));
      // These actions also open a new entry, which gets a fresh id.
      if ("meal".equals(action) || "switch".equals(action) || "complete".equals(action))
        body.put("nextId", UUID.randomUUID().toString());
      if ("switch".equals(action) || "complete".equals(action)) {
        if (task == null) throw new Exception("Choisis la prochaine tâche.");
        body.put("nextTaskId", task.getString("id"));
      }
    }
    return envelope(meta, body);
  }
}
