/*
 * Lists the tasks a user can switch to: open tasks of the running entry's project, or of the
 * snapshot's project when nothing runs, without the running task, ordered by ascending priority.
 */
package ca.dalvonor.widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetTaskChoices {
  static List<JSONObject> ordered(JSONObject snapshot) {
    List<JSONObject> result = new ArrayList<>();
    JSONObject running = snapshot.optJSONObject("running");
    // During a meal no choices are offered.
    if (snapshot.optJSONObject("meal") != null) return result;
    JSONArray tasks = snapshot.optJSONArray("tasks");
    if (tasks == null) return result;
    String project = running != null ? running.optString("project") : snapshot.optString("project");
    String currentTaskId = running != null ? running.optString("task_id") : "";
    // A running dechargement operation also hides the chargement task.
    String alsoHidden = "operation:dechargement".equals(currentTaskId) ? "operation:chargement" : currentTaskId;
    for (int index = 0; index < tasks.length(); index++) {
      JSONObject task = tasks.optJSONObject(index);
      if (task == null || !task.optBoolean("open")) continue;
      if (!project.equals(task.optString("project"))) continue;
      if (currentTaskId.equals(task.optString("id")) || alsoHidden.equals(task.optString("id"))) continue;
      result.add(task);
    }
    // Missing priorities count as 1000; the sort is stable, so ties keep snapshot order.
    Collections.sort(result, (left, right) -> Integer.compare(
        left.optInt("priority", 1000), right.optInt("priority", 1000)));
    return result;
  }
}
