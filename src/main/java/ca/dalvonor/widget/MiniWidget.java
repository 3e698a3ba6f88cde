/*
 * Builds the compact widget's RemoteViews from a JSON snapshot and shared preferences, then pushes
 * them with updateAppWidget. The snapshot's running, meal and next objects pick the task label and
 * which punch actions are live, while preference keys decide sign-in, pending command, error and
 * photo draft state. Each button is enabled or dimmed through enabled, and the status line is
 * chosen by a fixed order of priority.
 */
package ca.dalvonor.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Locale;

import org.json.JSONObject;

/** Compact home-screen widget with punch controls. */
public class MiniWidget extends BoardWidget {
    /**
     * True only when the widget id belongs to this provider class; a missing provider info returns
     * false.
     */
    static boolean isMini(Context context, AppWidgetManager manager, int id) {
        AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
        return info != null && info.provider.equals(new ComponentName(context, MiniWidget.class));
    }

    /**
     * RemoteViews cannot disable a view directly, so setEnabled is called by name and alpha 0.4
     * dims a disabled control.
     */
    static void enabled(RemoteViews views, int viewId, boolean on) {
        views.setBoolean(viewId, "setEnabled", on);
        views.setFloat(viewId, "setAlpha", on ? 1.0F : 0.4F);
    }

    static void render(Context context, AppWidgetManager manager, int id) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.board_mini);
        SharedPreferences prefs = Sync.prefs(context);
        JSONObject data = WidgetControls.snapshot(context);
        JSONObject running = data.optJSONObject("running");
        JSONObject meal = data.optJSONObject("meal");
        JSONObject next = data.optJSONObject("next");
        long synced = prefs.getLong("synced", 0);
        // Signed in only when a sync has happened and the snapshot has a non-empty account id.
        boolean authenticated = synced > 0 && !data.optString("accountId").isEmpty();
        boolean pending = prefs.contains("pendingCommand");
        boolean working = WidgetControls.busy.get();

        views.setTextViewText(R.id.mini_project, data.optString("title", "Dé/axé · Punch compact"));
        // Label priority: running task, then paused meal task, then next suggestion, then a fixed
        // prompt.
        String task = running != null ? running.optString("task_label")
            : meal != null ? meal.optString("task_label")
            : next != null ? next.optString("label") : "Choisir une tâche";
        views.setTextViewText(R.id.mini_task, (running != null ? "↔ " : "▾ ") + task);
        views.setContentDescription(R.id.mini_task, (running != null ? "Changer de tâche : " : "Choisir une tâche : ") + task);
        click(views, context, R.id.mini_settings, "settings");
        click(views, context, R.id.mini_project, "settings");
        WidgetControls.bind(views, context, R.id.mini_refresh, "refresh", "");
        // Without sign-in, the task and in controls open settings instead.
        if (!authenticated) {
            click(views, context, R.id.mini_task, "settings");
            click(views, context, R.id.mini_in, "settings");
            views.setTextViewText(R.id.mini_in, "Connexion");
        } else {
            views.setOnClickPendingIntent(R.id.mini_task, NativeWidgetActivity.open(
                context, running != null ? "switch-picker" : "in-picker"));
            if (meal != null) {
                WidgetControls.commandButton(views, context, R.id.mini_in,
                    data, "resume-meal", null);
                views.setTextViewText(R.id.mini_in, "▶ Reprendre");
            } else {
                views.setOnClickPendingIntent(R.id.mini_in, NativeWidgetActivity.open(context, "in-picker"));
                views.setTextViewText(R.id.mini_in, "▶ IN");
            }
        }
        WidgetControls.commandButton(views, context, R.id.mini_out, data, "out", null);
        // put can throw JSONException; the cleanup button then keeps no bound command.
        try {
            WidgetControls.commandButton(views, context, R.id.mini_cleanup, data,
                "switch", new JSONObject()
                    .put("id", "operation:menage").put("label", "Ménage"));
        } catch (Exception ignored) {}
        // In stays enabled without sign-in since it then opens settings; out and cleanup need
        // sign-in and a running task, and cleanup is off when the running task is already Ménage.
        enabled(views, R.id.mini_in, !working && !pending && running == null);
        enabled(views, R.id.mini_out, authenticated && !working && !pending && running != null);
        enabled(views, R.id.mini_task, !working && !pending && meal == null);
        enabled(views, R.id.mini_cleanup, authenticated && !working && !pending
            && running != null && !"operation:menage".equals(running.optString("task_id")));
        // A stored photo draft or saved photos keep the finish button usable with no running task.
        boolean photoDraft = prefs.contains("nativePhotoDraft")
            || prefs.contains("nativePhotoSaved");
        views.setOnClickPendingIntent(R.id.mini_finish, NativeWidgetActivity.open(context, "photo"));
        enabled(views, R.id.mini_finish, !working && !pending
            && (running != null || photoDraft));
        if (photoDraft) {
            views.setTextViewText(R.id.mini_finish_label,
                prefs.contains("nativePhotoSaved") ? "Prochaine\ntâche" : "Reprendre\nphotos");
            views.setContentDescription(R.id.mini_finish, prefs.contains("nativePhotoSaved")
                ? "Photos sauvegardées · choisir la prochaine tâche"
                : "Reprendre les photos de fin de tâche");
        }

        // Elapsed work time, advanced by the time since the last sync unless the last sync failed.
        long worked = 0;
        if (running != null) {
            try {
                // Example: syncedAt 10:00, local sync 5 min ago, started 08:00, break 30 min gives
                // 10:05 − 08:00 − 30 min = 95 min. A parse failure leaves worked at 0.
                long base = Instant.parse(data.getString("syncedAt")).toEpochMilli();
                if (!prefs.contains("error")) base += Math.max(0, System.currentTimeMillis() - synced);
                worked = base - Instant.parse(running.getString("started_at")).toEpochMilli()
                    - running.optInt("break_minutes") * 60_000L;
                worked = Math.max(0, worked);
            } catch (Exception ignored) {}
        }
        // Local clock time of the last sync, or a dash if none.
        String updated = synced > 0 ? new SimpleDateFormat("HH:mm", Locale.CANADA_FRENCH).format(synced) : "—";
        // Priority: saving, unconfirmed command, sign-in, stored error, then a computed line
        // unless the panel is "message" with a non-empty control message, which is kept.
        String status = prefs.getString("controlMessage", "");
        if (working) status = "Enregistrement…";
        else if (pending) status = "Non confirmé · toucher pour réessayer";
        else if (!authenticated) status = "Connexion requise · toucher ici";
        else if (prefs.contains("error")) status = prefs.getString("error", "");
        else if (!"message".equals(prefs.getString("panel", "")) || status.isEmpty()) {
            // hours receives minutes, since worked is divided by 60000.
            if (RefreshPolicy.stale(System.currentTimeMillis(), synced)) status = "État ancien · actualiser ↻";
            else if (meal != null) status = "Dîner · reprise automatique";
            else status = running != null ? "IN · " + hours(worked / 60000.0)
                : "OUT · Choisis ta tâche pour commencer";
        }
        views.setTextViewText(R.id.mini_status, status + " · " + updated);
        views.setContentDescription(R.id.mini_status, status + " · Détails de synchronisation");
        views.setOnClickPendingIntent(R.id.mini_status, NativeWidgetActivity.open(context, "widget-status"));
        manager.updateAppWidget(id, views);
    }
}
