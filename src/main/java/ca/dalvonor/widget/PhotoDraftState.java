/*
 * Tracks one photo at a time on a draft JSON object. `begin` stores it as `pendingPhoto` with
 * `ready` set to false, `ready` flips that flag, and `accept` moves it into `photos` and clears
 * it, so the calls must come in that order.
 */
package ca.dalvonor.widget;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhotoDraftState {
  static void begin(JSONObject draft, String uri, String photoId) throws Exception {
    // A draft with `payloadFile` or an unresolved `pendingPhoto` refuses a second photo, so at
    // most one pending photo exists.
    if (draft.has("payloadFile") || draft.has("pendingPhoto")) {
      throw new Exception("Une photo attend déjà confirmation.");
    }
    draft.put("pendingPhoto", new JSONObject().put("uri", uri).put("id", photoId).put("ready", false));
  }

  static void ready(JSONObject draft) throws Exception {
    draft.getJSONObject("pendingPhoto").put("ready", true);
  }

  static boolean accept(JSONObject draft, JSONObject photo) throws Exception {
    JSONArray photos = draft.getJSONArray("photos");
    for (int index = 0; index < photos.length(); index++) {
      // A photo whose id is already listed returns false before the pending check, so a repeated
      // delivery is ignored even after `pendingPhoto` was cleared.
      if (photos.getJSONObject(index).getString("id").equals(photo.getString("id"))) return false;
    }
    JSONObject pending = draft.optJSONObject("pendingPhoto");
    if (pending == null || !pending.optBoolean("ready") ||
      !pending.getString("id").equals(photo.getString("id"))) {
      throw new Exception("Cette photo n’appartient plus au brouillon actif.");
    }
    photos.put(photo);
    draft.remove("pendingPhoto");
    return true;
  }

  /**
   * Missing keys read as false or 0, so for example `saved`=true, `recurring`=true and
   * `photoCount`=3 with `photoCount` argument 3 gives true.
   */
  static boolean confirmed(JSONObject draft, int photoCount) {
    return draft.optBoolean("saved") &&
      (draft.optBoolean("completed") || draft.optBoolean("recurring")) &&
      draft.optInt("photoCount") == photoCount;
  }
}
