/*
 * Draws home-screen widget instances from a JSON snapshot and sync details kept in shared
 * preferences, and routes incoming broadcasts. updateAll redraws every instance of both widget
 * providers. For each instance, update hands mini instances to MiniWidget and stops when
 * WidgetControls.panel reports it handled the instance. Otherwise it picks a compact or full
 * layout by minimum height, fills texts, colours and enabled states from the snapshot, binds every
 * click target and pushes the views. Refresh-type broadcasts start Sync.refresh while goAsync
 * keeps the broadcast alive, and any other broadcast only redraws.
 */
package ca.dalvonor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Locale;

import org.json.JSONObject;

public class BoardWidget extends AppWidgetProvider {
    /**
     * The caller's request code becomes the PendingIntent request code; click passes the view id,
     * so each button keeps its own PendingIntent instead of replacing another's.
     */
    static PendingIntent open(Context c, String action, int request) {
        return PendingIntent.getActivity(c, request, new Intent(c, MainActivity.class).setAction(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    static void click(RemoteViews v, Context c, int id, String action) { v.setOnClickPendingIntent(id, open(c, action, id)); }
    /**
     * The value is rounded by ClockRounding.minutes and then split into hours and zero-padded
     * minutes, so a rounded result of 135 reads "2 h 15 min".
     */
    static String hours(double minutes) { long m = ClockRounding.minutes(minutes); return (m / 60) + " h " + String.format(Locale.CANADA_FRENCH, "%02d", m % 60) + " min"; }

    public static void updateAll(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        for (Class<?> w : new Class<?>[]{BoardWidget.class, MiniWidget.class})
            for (int id : m.getAppWidgetIds(new ComponentName(c, w))) update(c, m, id);
    }

    static void update(Context c, AppWidgetManager m, int id) {
        if (MiniWidget.isMini(c, m, id)) { MiniWidget.render(c, m, id); return; }
        if (WidgetControls.panel(c, m, id)) return;
        Bundle opts = m.getAppWidgetOptions(id);
        // When the option is missing, the height defaults to 520, which is under the 560
        // threshold, so an unknown size gets the compact layout.
        boolean compact = opts.getInt("appWidgetMinHeight", 520) < 560;
        RemoteViews v = new RemoteViews(c.getPackageName(), compact ? R.layout.board_compact : R.layout.board);
        SharedPreferences p = Sync.prefs(c);
        // An absent or unparsable snapshot becomes an empty object, so every opt lookup below
        // falls back to its default instead of failing.
        JSONObject s; try { s = new JSONObject(p.getString("snapshot", "{}")); } catch (Exception ignored) { s = new JSONObject(); }
        long synced = p.getLong("synced", 0), now = System.currentTimeMillis();
        // The widget counts as connected only after at least one sync and while no error is
        // stored.
        boolean connected = !p.contains("error") && synced > 0;
        boolean stale = RefreshPolicy.stale(now, synced);
        JSONObject meal = s.optJSONObject("meal");
        JSONObject running = s.optJSONObject("running");
        JSONObject next = s.optJSONObject("next");
        JSONObject week = s.optJSONObject("week");
        v.setTextViewText(R.id.project, s.optString("title", "CONNECTE-TOI À TON COMPTE"));
        boolean in = s.optBoolean("inProject");
        // The state text checks in order: never synced, then a pending meal, then whether the user
        // is in the project.
        v.setTextViewText(R.id.state, synced == 0 ? "CONNEXION REQUISE" : (meal != null ? "🍽 DÎNER · REPRISE AUTOMATIQUE" : (in ? "● IN · SUR CETTE TÂCHE" : "○ OUT · SUR CE CHANTIER")));
        v.setTextColor(R.id.state, in ? 0xFF0069BD : 0xFF667B8C);
        v.setInt(R.id.punch, "setBackgroundResource", in ? R.drawable.in_panel : R.drawable.out_panel);
        long elapsed = 0;
        // Elapsed time uses the server's syncedAt, moved forward by local time since the last sync
        // only while connected, minus break minutes. For example, with a start at 08:00, syncedAt
        // at 10:00, 15 local minutes since, and a 30-minute break, the result is 1 h 45 min. Any
        // missing or unparsable field leaves it at 0.
        if (running != null) try {
            long start = Instant.parse(running.getString("started_at")).toEpochMilli();
            long base = Instant.parse(s.getString("syncedAt")).toEpochMilli() + (connected ? Math.max(0, now - synced) : 0);
            elapsed = Math.max(0, base - start - running.optInt("break_minutes") * 60000L);
        } catch (Exception ignored) {}
        v.setTextViewText(R.id.timer, hours(elapsed / 60000.0));
        v.setTextViewText(R.id.note, running == null ? "Aucun punch en cours" : (next == null ? "Aucune prochaine tâche proposée" : "Ensuite : " + next.optString("label")));
        // The label checks in order: a running punch, then a pending meal, then an explicit
        // "chosen" selection, and otherwise the suggested next task.
        v.setTextViewText(R.id.nextLabel, running != null ? "TÂCHE EN COURS" : (meal != null ? "TÂCHE APRÈS LE DÎNER" : ("chosen".equals(s.optString("selection")) ? "MA PROCHAINE TÂCHE" : "PROCHAINE PROPOSÉE · ORDRE DU JOUR")));
        v.setTextViewText(R.id.task, running != null ? running.optString("task_label") : (meal != null ? meal.optString("task_label") : (next != null ? next.optString("label") : (synced > 0 ? "Aucune autre tâche ouverte" : "Connecte-toi pour voir tes tâches"))));
        v.setTextViewText(R.id.description, running != null ? running.optString("description") : (next != null ? next.optString("description") : "Choisis une tâche dans la vue complète."));
        v.setTextViewText(R.id.guide, running != null ? running.optString("guideLabel", "Voir la tâche en cours") : (next != null ? next.optString("guideLabel", "Plans et guides du chantier") : "Choisir une prochaine tâche"));
        WidgetControls.bind(v, c, R.id.guide, "show", "details");
        v.setTextViewText(R.id.guide, "Description de la tâche");
        boolean hasWeek = false;
        // The week total is shown only when now lies in [start, end). Missing or unparsable dates
        // leave hasWeek false, which shows dashes and the new-week note.
        if (week != null) try { hasWeek = now < Instant.parse(week.getString("end")).toEpochMilli() && now >= Instant.parse(week.getString("start")).toEpochMilli(); } catch (Exception ignored) {}
        v.setTextViewText(R.id.hours, hasWeek ? hours(week.optDouble("minutes")) : "— h — min");
        v.setTextViewText(R.id.hoursNote, synced == 0 ? "Connexion requise" : (!hasWeek ? "Nouvelle semaine · actualiser ↻" : (week.optBoolean("estimatedPause") ? "≈ Pause répartie entre deux semaines" : "Arrondi à 15 min · punch inclus au relevé")));
        // The last sync is formatted as day/month and 24-hour time, or "jamais" when no sync has
        // happened.
        String sync = synced > 0 ? new SimpleDateFormat("dd/MM HH:mm", Locale.CANADA_FRENCH).format(synced) : "jamais";
        v.setTextViewText(R.id.complete, synced == 0 ? "PUNCH · CONNEXION" : (running != null ? "■ PUNCH SORTIE" : "▶ PUNCH ENTRÉE"));
        v.setInt(R.id.complete, "setBackgroundResource", running != null ? R.drawable.mini_out : R.drawable.primary);
        v.setOnClickPendingIntent(R.id.hours, NativeWidgetActivity.open(c, "hours"));
        // This is true only while a punch is running on a task other than "operation:menage"; it
        // enables and dims the cleanup button below.
        boolean cleanupAvailable = running != null && !"operation:menage".equals(running.optString("task_id"));
        v.setOnClickPendingIntent(R.id.scan_qr, NativeWidgetActivity.open(c, "scan"));
        v.setTextViewText(R.id.footer, "v" + AppVersion.name(c) + " · " + (p.contains("error") ? p.getString("error", "") + " · " : (stale ? "État ancien · actualiser ↻ · " : "Dernière lecture · ")) + sync);
        click(v, c, R.id.send_receipt, "receipt");
        click(v, c, R.id.send_measure, "mesures");
        click(v, c, R.id.settings, "settings");
        WidgetControls.bind(v, c, R.id.title, "refresh", "");
        WidgetControls.bind(v, c, R.id.project, "show", "projects");
        WidgetControls.bind(v, c, R.id.punch, "show", "details");
        WidgetControls.bind(v, c, R.id.task, "show", running == null ? "in" : "details");
        // The main button takes exactly one of four actions: it opens settings before any sync,
        // punches out while running, resumes after a meal, and otherwise opens the punch-in view.
        if (synced == 0) click(v, c, R.id.complete, "settings");
        else if (running != null) WidgetControls.commandButton(v, c, R.id.complete, s, "out", null);
        else if (meal != null) { WidgetControls.commandButton(v, c, R.id.complete, s, "resume-meal", null); v.setTextViewText(R.id.complete, "▶ Reprendre"); }
        else WidgetControls.bind(v, c, R.id.complete, "show", "in");

        // The meal button sends "resume-meal" during a meal and "meal" otherwise. It stays enabled
        // only while a punch runs or a meal is pending.
        WidgetControls.commandButton(v, c, R.id.meal, s, meal != null ? "resume-meal" : "meal", null);
        v.setTextViewText(R.id.meal, meal != null ? "▶ REPRENDRE LE TRAVAIL" : "🍽 DÎNER · 30 MIN");
        v.setBoolean(R.id.meal, "setEnabled", running != null || meal != null);
        // JSONObject.put declares a checked JSONException, which is why the binding sits in a try
        // block.
        try { WidgetControls.commandButton(v, c, R.id.cleanup, s, "switch", new JSONObject().put("id", "operation:menage")); } catch (Exception ignored) {}
        v.setOnClickPendingIntent(R.id.finish_task, NativeWidgetActivity.open(c, "photo"));
        v.setOnClickPendingIntent(R.id.switch_task, NativeWidgetActivity.open(c, "switch-picker"));
        v.setBoolean(R.id.cleanup, "setEnabled", cleanupAvailable);
        v.setFloat(R.id.cleanup, "setAlpha", cleanupAvailable ? 1f : 0.45f);
        v.setBoolean(R.id.switch_task, "setEnabled", running != null);
        v.setFloat(R.id.switch_task, "setAlpha", running != null ? 1f : 0.45f);
        // Either stored photo key counts as a draft. A draft keeps the finish button enabled
        // without a running punch and changes its text.
        boolean draft = p.contains("nativePhotoDraft") || p.contains("nativePhotoSaved");
        v.setBoolean(R.id.finish_task, "setEnabled", running != null || draft);
        v.setFloat(R.id.finish_task, "setAlpha", (running != null || draft) ? 1f : 0.45f);
        if (draft) v.setTextViewText(R.id.finish_task, p.contains("nativePhotoSaved") ? "✓ Prochaine tâche" : "📷 Reprendre photos");
        // The refresh button broadcasts to this provider, and onReceive turns that action into
        // Sync.refresh.
        v.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(c, 0, new Intent(c, BoardWidget.class).setAction("ca.dalvonor.widget.REFRESH"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The description, date and note views are filled or bound above but hidden here before
        // the update is pushed.
        v.setViewVisibility(R.id.description, View.GONE); v.setViewVisibility(R.id.date, View.GONE); v.setViewVisibility(R.id.note, View.GONE);
        m.updateAppWidget(id, v);
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // The refresh job is ensured before the redraw on every system update.
        WidgetRefreshJob.ensure(context);
        updateAll(context);
    }
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager manager, int id, Bundle opts) {
        // The instance is redrawn at once for its new size, then a sync is started with no
        // completion callback.
        update(c, manager, id);
        Sync.refresh(c, null);
    }
    @Override public void onEnabled(Context context) { WidgetRefreshJob.ensure(context); }
    @Override public void onDisabled(Context context) { WidgetRefreshJob.ensure(context); }
    @Override public void onReceive(Context context, Intent intent) {
        // Control broadcasts are checked before super.onReceive, so they skip the default
        // dispatch. goAsync keeps the receiver alive until the handler calls finish.
        if ("ca.dalvonor.widget.CONTROL".equals(intent.getAction())) {
            WidgetControls.handle(context, intent, goAsync()::finish);
            return;
        }
        super.onReceive(context, intent);
        WidgetRefreshJob.ensure(context);
        String action = intent.getAction();
        // Explicit refreshes, system updates, package replacement, boot, and date, time or zone
        // changes all trigger a full sync instead of a plain redraw.
        if ("ca.dalvonor.widget.REFRESH".equals(action) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            Sync.refresh(context, goAsync()::finish);
        }
        else updateAll(context);
    }
}
