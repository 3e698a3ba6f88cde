/*
 * Drives the widget's in-place panels and the commands sent from them, keeping all panel state in
 * the preferences from Sync.prefs so each redraw through BoardWidget.updateAll can rebuild the
 * view from stored keys. Buttons carry broadcast intents built by bind, and handle turns them back
 * into preference edits, refreshes or a submit. submit writes one command at a time on a
 * background thread, guarded by the busy flag, and keeps the raw command under pendingCommand
 * until the server accepts it or rejects it with a status below 500, so a retry can resend the
 * same text. panel renders whichever panel is stored and reports whether it drew one.
 */
package ca.dalvonor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetControls {
    static final String ACTION = "ca.dalvonor.widget.CONTROL";
    /**
     * Set while a command write is in flight; submit claims it with compareAndSet so only one
     * write runs at a time, and handle and panel read it to drop navigation clicks and disable
     * buttons meanwhile.
     */
    static final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * A missing key parses the default text, and unparseable text is caught, so callers always get
     * an object, never null.
     */
    static JSONObject snapshot(Context context) {
        try { return new JSONObject(Sync.prefs(context).getString("snapshot", "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Each button's broadcast goes to BoardWidget with command and value as extras, using the view
     * id as request code.
     */
    static void bind(RemoteViews view, Context context, int id, String command, String value) {
        // The data URI holds the view id and command so intents for the same view but a different
        // command stay distinct, since PendingIntent matching compares data but not extras.
        PendingIntent pending = PendingIntent.getBroadcast(context, id, new Intent(context, BoardWidget.class)
            .setAction(ACTION).setData(Uri.parse("modulfab-widget://control/" + id + "/" + command))
            .putExtra("command", command).putExtra("value", value),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        view.setOnClickPendingIntent(id, pending);
    }

    /**
     * Wires a confirm button to the command WidgetCommand builds from state, mode and task; if
     * building throws, the button instead shows that exception's message through the message
     * command.
     */
    static void commandButton(RemoteViews view, Context context, int id,
            JSONObject state, String mode, JSONObject task) {
        try {
            String command = WidgetCommand.create(state, mode, task).toString();
            // Switch mode opens NativeWidgetActivity with the built command and the task's label
            // (its id when the label is absent) instead of writing at once; the return keeps the
            // write binding below from replacing it.
            if ("switch".equals(mode)) {
                Intent input = new Intent(context, NativeWidgetActivity.class)
                    .setAction("switch").putExtra("switchCommand", command)
                    .putExtra("nextLabel", task.optString("label", task.optString("id")))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pending = PendingIntent.getActivity(context, id, input,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                view.setOnClickPendingIntent(id, pending);
                return;
            }
            bind(view, context, id, "write", command);
        } catch (Exception err) { bind(view, context, id, "message", err.getMessage()); }
    }

    /**
     * Resets paging to the first page and freezes the current snapshot under panelSnapshot, so the
     * list being paged does not shift when a refresh lands; an earlier control message is dropped.
     */
    static void show(Context context, String panel) {
        Sync.prefs(context).edit().putString("panel", panel).putInt("panelIndex", 0)
            .putString("panelSnapshot", snapshot(context).toString()).remove("controlMessage").apply();
        BoardWidget.updateAll(context);
    }
    /**
     * Leaves panelSnapshot and panelIndex as they are; only the text and the panel mode change.
     */
    static void message(Context context, String message) {
        Sync.prefs(context).edit().putString("controlMessage", message)
            .putString("panel", "message").apply();
        BoardWidget.updateAll(context);
    }

    /**
     * Each path either runs done itself or hands it to submit or Sync.refresh.
     */
    static void handle(Context context, Intent intent, Runnable done) {
        String command = intent.getStringExtra("command");
        String value = intent.getStringExtra("value");
        if (value == null) value = "";
        // Writes and retries come before the busy test because submit does its own check; a retry
        // resends the stored pendingCommand text, which then equals the pending value and passes
        // submit's pending check.
        if ("write".equals(command) || "retry".equals(command)) {
            submit(context, "retry".equals(command)
                ? Sync.prefs(context).getString("pendingCommand", "") : value, done);
            return;
        }
        // While a write is in flight every other command is dropped, though done still runs.
        if (busy.get()) { done.run(); return; }
        if ("home".equals(command)) {
            Sync.prefs(context).edit().remove("panel").apply();
            BoardWidget.updateAll(context);
        } else if ("show".equals(command)) {
            show(context, value);
        } else if ("page".equals(command)) {
            // A non-numeric value leaves the stored index unchanged; panel clamps out-of-range
            // numbers when drawing.
            try { Sync.prefs(context).edit().putInt("panelIndex", Integer.parseInt(value)).apply(); }
            catch (Exception ignored) {}
            BoardWidget.updateAll(context);
        } else if ("project".equals(command)) {
            JSONObject state = snapshot(context);
            // Choosing a project is refused while the snapshot has a running entry or a meal, and
            // the user gets a message instead.
            if (state.optJSONObject("running") != null || state.optJSONObject("meal") != null) {
                message(context, "Le widget suit le chantier de ton punch en cours."); done.run(); return;
            }
            Sync.prefs(context).edit().putString("project", value).remove("panel").apply();
            Sync.refresh(context, done); return;
        } else if ("refresh".equals(command)) {
            Sync.prefs(context).edit().remove("panel").apply();
            Sync.refresh(context, done); return;
        } else if ("message".equals(command)) { message(context, value); }
        done.run();
    }

    /**
     * Checks the raw command on the calling thread, then sends it on a new thread.
     */
    static void submit(Context context, String raw, Runnable done) {
        // A second submit while one is running returns at once, with no message.
        if (!busy.compareAndSet(false, true)) { done.run(); return; }
        final JSONObject command;
        try {
            command = new JSONObject(raw);
            String account = snapshot(context).optString("accountId");
            // A command whose clientAccountId differs from the snapshot's accountId is refused;
            // getString throws when the key is absent, which also lands in the catch below.
            if (!command.getString("clientAccountId").equals(account))
                throw new Exception("Le compte a changé. Actualise le widget.");
            String pending = Sync.prefs(context).getString("pendingCommand", "");
            // Only one unconfirmed command may exist: a different one is refused until the pending
            // one is retried, while identical text passes so retries work.
            if (!pending.isEmpty() && !pending.equals(raw))
                throw new Exception("Une commande attend vérification. Utilise Réessayer avant une autre action.");
            // commit, not apply, so pendingCommand is written before the network call starts and
            // the retry button can still resend it if the write never completes.
            Sync.prefs(context).edit().putString("pendingCommand", raw)
                .putString("controlMessage", "Enregistrement…").putString("panel", "message").commit();
            BoardWidget.updateAll(context);
        } catch (Exception err) {
            // busy is released here because the thread below, whose finally would release it,
            // never starts on this path.
            busy.set(false); message(context, err.getMessage()); done.run(); return;
        }
        // The finally step releases busy before refreshing, so the redraws that follow show the
        // panel buttons enabled again.
        new Thread(() -> {
            try {
                Sync.write(command);
                // Success clears the pending command and the panel, returning the widget to its
                // board view with a confirmation message.
                Sync.prefs(context).edit().remove("pendingCommand").remove("panel")
                    .putString("controlMessage", "Enregistré ✓").commit();
            } catch (Exception err) {
                // A rejection with a status below 500 drops the pending command, so no retry is
                // offered; server errors and other exceptions keep it, and the message panel then
                // shows the retry button.
                if (err instanceof Sync.ApiException && ((Sync.ApiException) err).status < 500)
                    Sync.prefs(context).edit().remove("pendingCommand").commit();
                Sync.prefs(context).edit().putString("panel", "message")
                    .putString("controlMessage", err.getMessage() == null
                        ? "Enregistrement non confirmé. Réessaie." : err.getMessage()).commit();
            } finally { busy.set(false); Sync.refresh(context, done); BoardWidget.updateAll(context); }
        }, "Deaxe-widget-command").start();
    }

    /**
     * Returns false without touching the widget when no panel is stored.
     */
    static boolean panel(Context context, AppWidgetManager app, int id) {
        String mode = Sync.prefs(context).getString("panel", "");
        if (mode.isEmpty()) return false;
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.board_panel);
        // Lists come from the snapshot frozen by show; if that copy does not parse, the live
        // snapshot is used.
        JSONObject state; try {
            state = new JSONObject(Sync.prefs(context).getString("panelSnapshot", "{}"));
        } catch (Exception err) { state = snapshot(context); }
        int index = Sync.prefs(context).getInt("panelIndex", 0);
        String title, label, detail, status = "", action = "";
        int count = 1;
        if ("switch".equals(mode) || "in".equals(mode) || "complete".equals(mode)) {
            JSONArray tasks = state.optJSONArray("tasks");
            count = tasks == null ? 0 : tasks.length();
            // With an empty list count - 1 is -1, so the index clamps to 0 and the item stays null
            // because count is 0.
            index = Math.max(0, Math.min(index, count - 1));
            JSONObject item = count > 0 ? tasks.optJSONObject(index) : null;
            title = "complete".equals(mode) ? "TERMINER · PROCHAINE TÂCHE" : "CHOISIR MA TÂCHE";
            label = item == null ? "Aucune tâche disponible" : item.optString("label");
            detail = item == null ? "Actualise le widget." : item.optString("description");
            action = "complete".equals(mode) ? "Terminer et commencer celle-ci"
                : "switch".equals(mode) ? "Passer à cette tâche" : "▶ Commencer cette tâche";
            status = "complete".equals(mode)
                ? "La tâche actuelle sera terminée pour toute l’équipe."
                : "La sélection seule ne change aucune heure.";
            // The confirm button is bound only when a task exists at the index.
            if (item != null) commandButton(view, context, R.id.panel_confirm, state, mode, item);
        } else if ("details".equals(mode)) {
            title = "DESCRIPTION DE LA TÂCHE";
            JSONObject item = state.optJSONObject("running");
            if (item == null) item = state.optJSONObject("next");
            label = item == null ? "Aucune tâche" : item.optString("task_label", item.optString("label"));
            String description = item == null ? "" : item.optString("description");
            if (description.isEmpty()) description = "Aucune description supplémentaire.";
            // The description is paged in chunks of 300 characters.
            count = Math.max(1, (description.length() + 299) / 300);
            index = Math.max(0, Math.min(index, count - 1));
            // For example 650 characters give count (650 + 299) / 300 = 3, and page index 2 shows
            // characters 600 to 649; an empty description was already replaced, so count is at
            // least 1.
            detail = description.substring(index * 300,
                Math.min(description.length(), (index + 1) * 300));
        } else if ("projects".equals(mode)) {
            title = "CHANTIER DU WIDGET";
            JSONArray projects = state.optJSONArray("projects");
            count = projects == null ? 0 : projects.length();
            index = Math.max(0, Math.min(index, count - 1));
            JSONObject item = count > 0 ? projects.optJSONObject(index) : null;
            label = item == null ? "Aucun chantier" : item.optString("title");
            detail = "Pendant un punch, le chantier actif reste affiché.";
            action = item == null ? "" : "Afficher ce chantier";
            // The confirm button sends the project command with the entry's project value, which
            // handle stores before refreshing.
            if (item != null) bind(view, context, R.id.panel_confirm, "project", item.optString("project"));
        } else {
            // Any other mode, including message, shows the stored control message, with a saving
            // title while a write runs.
            title = busy.get() ? "ENREGISTREMENT…" : "DÉ/AXÉ";
            label = ""; detail = Sync.prefs(context).getString("controlMessage", "");
            // The retry button appears only when a command is still pending and no write is
            // running, so it cannot resend during the first attempt.
            if (!Sync.prefs(context).getString("pendingCommand", "").isEmpty() && !busy.get()) {
                action = "Vérifier et réessayer";
                status = "La même commande sera renvoyée sans créer un nouveau punch.";
                bind(view, context, R.id.panel_confirm, "retry", "");
            }
        }
        view.setTextViewText(R.id.panel_title, title);
        view.setTextViewText(R.id.panel_label, label);
        view.setTextViewText(R.id.panel_detail, detail);
        // The counter is 1-based, so index 1 of 3 reads 2 / 3, and it stays empty for a single
        // page.
        view.setTextViewText(R.id.panel_count, count > 1 ? (index + 1) + " / " + count : "");
        view.setTextViewText(R.id.panel_status, status);
        view.setTextViewText(R.id.panel_confirm, action);
        view.setViewVisibility(R.id.panel_confirm, action.isEmpty() ? View.GONE : View.VISIBLE);
        view.setViewVisibility(R.id.panel_prev, count > 1 ? View.VISIBLE : View.GONE);
        view.setViewVisibility(R.id.panel_next, count > 1 ? View.VISIBLE : View.GONE);
        // Prev and next carry the target page clamped at the ends, so on the first page prev
        // resends 0 and on the last next resends count - 1.
        bind(view, context, R.id.panel_prev, "page", Integer.toString(Math.max(0, index - 1)));
        bind(view, context, R.id.panel_next, "page", Integer.toString(Math.min(count - 1, index + 1)));
        bind(view, context, R.id.panel_back, "home", "");
        // Back and confirm are disabled while a write is in flight; handle also drops such clicks
        // then, except write and retry, which submit rejects itself.
        view.setBoolean(R.id.panel_back, "setEnabled", !busy.get());
        view.setBoolean(R.id.panel_confirm, "setEnabled", !busy.get());
        app.updateAppWidget(id, view);
        return true;
    }
}
