/*
 * Runs the widget's full-screen companion screens, picked in onCreate from the launching intent's
 * action: a task picker for punch-in or task switching, a sync status page, a QR scanner, today's
 * hours with an editor, and a photo draft flow that closes or switches the running task. Every
 * screen is rebuilt from scratch by base() and then filled through label, button and footerButton,
 * while background work goes through run(), which raises the working flag that all buttons check.
 * Photo drafts are JSON held in the Sync preferences under draftKey() and rewritten by persist()
 * after each change, so a camera round trip or a recreated activity can resume them. The JPEG
 * files live in the app's native-photos folder until clearDraft removes them. A save first writes
 * a payload file and marks the draft, so a retry resends that same payload.
 */
package ca.dalvonor.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Size;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeWidgetActivity extends Activity {
    /**
     * Zone used for day boundaries in hours(), for the formats in time() and editHours(), and for
     * the date stamped on a task-close upload.
     */
    private static final ZoneId QUEBEC = ZoneId.of("America/Toronto");
    /**
     * Static, so it is shared by every instance in the process: the background blocks of
     * importPhoto, saveSwitch and savePhotos take it before reading and rewriting the draft
     * preference, so two jobs never interleave those read-modify-write steps.
     */
    private static final Object PHOTO_LOCK = new Object();
    /**
     * Receives the permission result forwarded by onRequestPermissionsResult and is cancelled in
     * onDestroy.
     */
    private final CameraPermission cameraPermission = new CameraPermission();
    /**
     * root is the scrolling content column and footer is the fixed strip below it; base() replaces
     * both, so whatever was added to the previous pair is dropped.
     */
    private LinearLayout root;
    private LinearLayout footer;
    /**
     * mode is the intent action. account is the snapshot's accountId read once at creation;
     * optString yields an empty string when it is absent, and onResume skips reloading in that
     * case.
     */
    private String mode, account;
    /**
     * URI of the photo being captured or imported; while it is non-null, capture, captureAllowed
     * and choosePhoto return early. It is kept in the instance state so a recreated activity still
     * knows it.
     */
    private Uri pending;
    /**
     * In-memory copy of the draft JSON. It is null outside the draft flows and after a failed
     * load, and photos() dereferences it, so it must be set before that screen is built.
     */
    private JSONObject draft;
    private EditText photoNote;
    /**
     * True while a run() job, a picker refresh or a command submit is in flight. Clicks, the back
     * key and new jobs are ignored until it clears, and it is only read and written on the UI
     * thread.
     */
    private boolean working;
    /**
     * Id of the time entry being switched. openSwitch sets it after validation, and draftKey() and
     * payloadName() include it so each entry gets its own draft and payload file. It stays empty
     * in the other modes.
     */
    private String switchEntry = "";

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so CameraPermission can run whichever callback it stored in
        // capture().
        cameraPermission.result(this, requestCode);
    }

    /**
     * Builds the PendingIntent the widget uses to open a given screen. The action string's
     * hashCode serves as the request code, so each action gets its own entry; FLAG_UPDATE_CURRENT
     * refreshes an existing one, and FLAG_IMMUTABLE keeps the sender from altering the intent.
     */
    static PendingIntent open(Context context, String action) {
        return PendingIntent.getActivity(context, action.hashCode(),
            new Intent(context, NativeWidgetActivity.class).setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean isSwitch() { return "switch".equals(mode); }

    /**
     * A switch draft is keyed by account and entry, so account "a1" and entry "e9" give
     * "nativeSwitchDraft:a1:e9". A close-task draft always uses one fixed key, which is why
     * onCreate compares the draft's account before showing it.
     */
    private String draftKey() { return isSwitch() ? "nativeSwitchDraft:" + account + ":" + switchEntry : "nativePhotoDraft"; }
    /**
     * Same split as draftKey(): one payload file per switched entry, and a single file for task
     * closing.
     */
    private String payloadName() { return isSwitch() ? "native-switch-" + switchEntry + ".json" : "native-photo-payload.json"; }

    /**
     * Chooses the screen from the intent action. Any action not matched below, such as "photo",
     * falls through to the close-task draft flow.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Stretches the window to the full screen.
        getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        mode = getIntent().getAction();
        account = WidgetControls.snapshot(this).optString("accountId");
        // Restores the in-flight photo URI after recreation, so a camera result that arrives later
        // can still find its output.
        if (state != null && state.getString("pending") != null) pending = Uri.parse(state.getString("pending"));
        if ("switch-picker".equals(mode) || "in-picker".equals(mode)) switchPicker();
        else if ("widget-status".equals(mode)) widgetStatus();
        else if (isSwitch()) openSwitch();
        else if ("hours".equals(mode)) hours();
        else if ("scan".equals(mode)) {
            base("Scanner QR");
            label("Photographie le QR au complet. Son assignation s’affichera ici.");
            button("Ouvrir l’appareil photo", this::capture);
            button("Retour au widget", this::finish);
            // Opens the camera only on first creation. After recreation, for example on return
            // from the camera app, it would otherwise launch a second capture.
            if (state == null) capture();
        } else if (Sync.prefs(this).contains("nativePhotoSaved")) savedPhotos();
        else try {
            // Resumes the stored draft if one exists. Otherwise it builds a new draft from the
            // running timer in the widget snapshot.
            String stored = Sync.prefs(this).getString(draftKey(), "");
            if (!stored.isEmpty()) draft = new JSONObject(stored);
            else {
                JSONObject timer = WidgetControls.snapshot(this).optJSONObject("running");
                // With no running timer there is nothing to close. The message becomes the body of
                // the error screen in the catch block below.
                if (timer == null) throw new Exception("Aucune tâche en cours. Commence une tâche dans le widget.");
                String project = timer.getString("project");
                String taskId = timer.getString("task_id");
                // The reference is the project, a colon, then the task id. For example, project
                // "p" and task "42" give "p:42". Only for the single project name tested here, and
                // only when the id does not already start with "operation:", is "task:" inserted,
                // giving "<project>:task:42".
                draft = new JSONObject().put("account", account).put("project", project)
                        .put("reference", project + ":" + ("pharmaprix".equals(project) && !taskId.startsWith("operation:") ? "task:" : "")
                                + taskId).put("label", timer.getString("task_label")).put("photos", new JSONArray());
                // Stores the new draft before building the screen, so it survives even if the user
                // leaves straight away.
                persist();
            }
            // A draft from another account is left untouched in preferences. This screen only
            // refuses to show it.
            if (!account.equals(draft.getString("account"))) throw new Exception("Ces photos appartiennent au compte d’origine. Reconnecte-toi à ce compte pour les sauvegarder.");
            JSONObject captured = draft.optJSONObject("pendingPhoto");
            // A pending photo in the draft means a capture was started before the activity was
            // recreated, so its URI is restored.
            if (captured != null) pending = Uri.parse(captured.getString("uri"));
            photos();
            // "ready" means the capture had already come back successfully, so the import resumes
            // without asking again.
            if (captured != null && captured.optBoolean("ready")) importPhoto();
        } catch (Exception err) {
            // Clears draft so onResume will not try to reload a draft this screen refused.
            draft = null;
            base("Photos conservées");
            label(err.getMessage());
            button("Me reconnecter", this::connect);
            button("Retour au widget", this::finish);
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Keeps the pending URI across recreation. onCreate reads it back under the same key.
        if (pending != null) state.putString("pending", pending.toString());
    }

    /**
     * Opens the main app on its hours screen so the user can sign in again, and closes this one.
     */
    private void connect() { startActivity(new Intent(this, MainActivity.class).setAction("hours")); finish(); }

    /**
     * On return to the foreground, the draft is re-read from preferences, because a background
     * import or another instance may have changed it while this one was hidden.
     */
    @Override protected void onResume() {
        super.onResume();
        // Once a saved close result appears and no job is running, the draft screen is replaced by
        // its summary.
        if ("photo".equals(mode) && !working && Sync.prefs(this).contains("nativePhotoSaved")) {
            draft = null;
            savedPhotos();
            return;
        }
        // Reloads only in the draft modes, only when a draft is loaded for the same, non-empty
        // account, and never while a job is writing it.
        if (("photo".equals(mode) || isSwitch()) && draft != null && !working && !account.isEmpty() && account.equals(draft.optString("account"))) try {
            // The in-memory draft is the fallback when the key is missing, so an absent preference
            // does not wipe the screen's state.
            draft = new JSONObject(Sync.prefs(this).getString(draftKey(), draft.toString()));
            // Redraws from the re-read draft, so the note field writes into it.
            photos();
            if (draft.has("pendingPhoto")) {
                JSONObject captured = draft.getJSONObject("pendingPhoto");
                pending = Uri.parse(captured.getString("uri"));
                // A pending photo already marked ready is imported here. importPhoto returns at
                // once if a job is still running.
                if (captured.optBoolean("ready")) importPhoto();
            }
        } catch (Exception err) { error(err); }
    }

    /**
     * Every screen starts here. Any views or listeners from the previous screen are discarded by
     * setContentView.
     */
    private void base(String title) {
        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(0xfff2f5ed);
        // Pads the outer column by the system bar insets, so the title and footer are not drawn
        // under the status or navigation bars.
        shell.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ScrollView scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);
        // A height of 0 with weight 1 lets the scroll area take all the leftover height, which
        // keeps the footer pinned to the bottom.
        shell.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(pad, 0, pad, dp(8));
        shell.addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(shell);
        shell.requestApplyInsets();
        // The title is the first label in root. Later labels and buttons stack below it.
        TextView titleView = label(title);
        titleView.setTextSize(22); titleView.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Converts dp to pixels by truncation. At density 2.75, dp(16) gives 44.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }

    private TextView label(String text) {
        TextView view = new TextView(this);
        view.setText(text); view.setTextColor(0xff203b29); view.setTextSize(15);
        // Each label is added to the current root, so it must be called after base().
        view.setPadding(0, dp(8), 0, dp(8)); root.addView(view); return view;
    }

    private void button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text); button.setAllCaps(false);
        root.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
        // Clicks are ignored while a job runs, which blocks double submissions.
        button.setOnClickListener(view -> { if (!working) action.run(); });
    }

    /**
     * These interfaces let both the background work and its UI follow-up throw checked exceptions.
     * run() catches them.
     */
    @FunctionalInterface private interface Task { Object run() throws Exception; }
    @FunctionalInterface private interface Result { void accept(Object value) throws Exception; }

    /**
     * Runs one job on a new thread and posts its result to the UI thread. A second call while one
     * is in flight is ignored.
     */
    private void run(Task work, Result after) {
        if (working) return;
        // Shows the "one moment" label at the bottom of the current screen. It stays until the
        // next base() call.
        working = true; label("Un instant…");
        new Thread(() -> {
            try {
                Object value = work.run();
                // working is cleared before after.accept runs, so a follow-up such as readQr can
                // start another job straight away.
                runOnUiThread(() -> {
                    working = false;
                    // Skips the UI step when the activity is finishing or destroyed, because it
                    // would act on dead views.
                    if (!isDestroyed() && !isFinishing()) try {
                        after.accept(value);
                    } catch (Exception | OutOfMemoryError err) {
                        error(err);
                    }
                });
            } catch (Exception | OutOfMemoryError err) {
                runOnUiThread(() -> {
                    working = false;
                    if (!isDestroyed() && !isFinishing()) {
                        // In the draft modes, the draft screen is rebuilt first, so the error
                        // appears under fresh, usable buttons.
                        if (("photo".equals(mode) || isSwitch()) && draft != null) photos();
                        error(err);
                    }
                });
            }
        }, "Deaxe-native").start();
    }

    /**
     * OutOfMemoryError gets a fixed message about photo size. Other errors show their own message,
     * or a generic retry text when the message is null.
     */
    private void error(Throwable err) {
        label(err instanceof OutOfMemoryError
            ? "Mémoire insuffisante pour cette photo. Le brouillon est conservé; choisis une photo plus petite."
            : err.getMessage() == null ? "Action non confirmée. Réessaie." : err.getMessage());
    }

    /**
     * Like button(), but placed in the fixed footer and can start disabled. Its clicks are also
     * ignored while working.
     */
    private void footerButton(String text, Runnable action, boolean enabled) {
        Button button = new Button(this);
        button.setText(text); button.setAllCaps(false);
        button.setMinHeight(dp(48));
        button.setEnabled(enabled);
        footer.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        button.setOnClickListener(view -> { if (!working) action.run(); });
    }

    /**
     * commit() writes synchronously and returns false when the write fails. That failure becomes
     * an exception, so callers never go on as if the draft were saved.
     */
    private void persist() {
        if (!Sync.prefs(this).edit().putString(draftKey(), draft.toString()).commit())
            throw new IllegalStateException("Brouillon non confirmé. Garde cette fenêtre ouverte et réessaie.");
    }

    /**
     * Asks for camera permission first. On refusal it shows guidance, and only if the activity is
     * still alive.
     */
    private void capture() {
        if (working || pending != null) return;
        cameraPermission.run(this, this::captureAllowed, () -> {
            if (!isFinishing() && !isDestroyed()) error(new IllegalStateException(
                "Accès caméra refusé. Dans Paramètres Android → Applications → Dé/axé → Autorisations, autorise Appareil photo, puis réessaie. La galerie reste disponible."));
        });
    }

    private void captureAllowed() {
        // Repeats the guard because the permission callback can arrive after a gallery pick or
        // another capture has started.
        if (working || pending != null) return;
        try {
            // CameraPhotoProvider supplies the output URI the camera app will write to.
            pending = CameraPhotoProvider.create(this);
            if ("photo".equals(mode) || isSwitch()) {
                // Records the pending photo, with a fresh id, and persists it before launching the
                // camera. If this process is killed during capture, the result can still be
                // matched back to the draft.
                PhotoDraftState.begin(draft, pending.toString(), UUID.randomUUID().toString());
                persist();
            }
            // Request code 81 is the camera. onActivityResult uses 82 for the gallery.
            startActivityForResult(CameraPhotoProvider.capture(pending), 81);
        } catch (Exception err) {
            // On any failure, the unused output URI is deleted and the pending marker is removed,
            // so capture can be tried again.
            discardCameraUri(pending); pending = null;
            if (draft != null) {
                draft.remove("pendingPhoto");
                try { persist(); } catch (Exception persistErr) { error(persistErr); }
            }
            error(err);
        }
    }

    /**
     * Handles the gallery (82) and the camera (81). Other request codes are ignored.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 82) {
            if (result == Activity.RESULT_OK && data != null && data.getData() != null) try {
                Uri source = data.getData();
                try {
                    // Asks for lasting read access so the chosen image stays readable after a
                    // restart. Some providers refuse; the import then relies on the temporary
                    // grant.
                    getContentResolver().takePersistableUriPermission(source, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException ignored) {
                }
                // A gallery image is already complete, so it is registered and marked ready in one
                // step before the import.
                PhotoDraftState.begin(draft, source.toString(), UUID.randomUUID().toString());
                PhotoDraftState.ready(draft);
                persist();
                pending = source; importPhoto();
            } catch (Exception err) { photos(); error(err); }
            return;
        }
        if (request != 81) return;
        try {
            // pending can be null if the activity was recreated without its saved state. The URI
            // is then recovered from the draft's pending photo.
            if (pending == null && draft != null && draft.has("pendingPhoto"))
                pending = Uri.parse(draft.getJSONObject("pendingPhoto").getString("uri"));
            if (pending == null) throw new Exception("Retour de caméra incomplet. Choisis la photo dans la galerie.");
            Uri camera = pending;
            // On a cancelled capture, the empty output is deleted and the draft drops its pending
            // marker, which enables the capture buttons again.
            if (result != Activity.RESULT_OK) {
                discardCameraUri(camera); pending = null;
                if (draft != null) {
                    draft.remove("pendingPhoto"); persist(); photos();
                }
                return;
            }
            // A URI not made by CameraPhotoProvider is treated as a MediaStore row, and IS_PENDING
            // is cleared to publish it. Failures are ignored because the file can still be read.
            if (!CameraPhotoProvider.owns(camera)) try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                getContentResolver().update(camera, values, null, null);
            } catch (RuntimeException ignored) {
            }
            // Scan mode has no draft. The image is decoded off the UI thread and the text goes to
            // readQr.
            if ("scan".equals(mode)) {
                pending = null;
                run(() -> decode(camera), value -> readQr((String) value));
            } else {
                // Marks the capture ready and persists it before importing, so an interrupted
                // import is retried from onCreate or onResume.
                PhotoDraftState.ready(draft);
                persist();
                importPhoto();
            }
        } catch (Exception err) { if (draft != null) photos(); error(err); }
    }

    /**
     * Camera-provider URIs go back to the provider. Any other URI is deleted through the content
     * resolver, ignoring failures.
     */
    private void discardCameraUri(Uri uri) {
        if (CameraPhotoProvider.owns(uri)) CameraPhotoProvider.discard(this, uri);
        else if (uri != null) try { getContentResolver().delete(uri, null, null); } catch (RuntimeException ignored) {
        }
    }

    private void choosePhoto() {
        if (working || pending != null) return;
        try {
            // The persistable flag lets onActivityResult take lasting read access for the chosen
            // image.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 82);
        } catch (Exception err) { error(err); }
    }

    /**
     * Reads the draft from preferences under PHOTO_LOCK rather than using the in-memory copy. If
     * no pending photo is marked ready, it returns that draft unchanged. Otherwise the source is
     * downscaled and compressed, and the prepared entry goes to PhotoDraftState.accept.
     */
    private void importPhoto() {
        if (working) return;
        run(() -> {
            synchronized (PHOTO_LOCK) {
                JSONObject stored = new JSONObject(Sync.prefs(this).getString(draftKey(), "{}"));
                JSONObject captured = stored.optJSONObject("pendingPhoto");
                if (captured == null || !captured.optBoolean("ready")) return stored;
                PhotoDraftState.accept(stored, prepare(Uri.parse(captured.getString("uri")),
                    captured.getString("id")));
                // The updated draft is committed before the source is discarded. If the commit
                // fails, the source is still there for a retry.
                if (!Sync.prefs(this).edit().putString(draftKey(), stored.toString()).commit())
                    throw new IOException("Brouillon non confirmé. Réessaie.");
                CameraPhotoProvider.discard(this, Uri.parse(captured.getString("uri")));
                return stored;
            }
        }, value -> {
            // Adopts the draft that was actually persisted, clears pending, and redraws the
            // screen.
            draft = (JSONObject) value; pending = null; photos();
        });
    }

    /**
     * Decodes with the longest side capped at 1800 px. For example, 4000×3000 gives a ratio of
     * 0.45 and a 1800×1350 result; images already under the cap keep ratio 1. The software
     * allocator keeps pixels in ordinary memory, so compress and getPixels can read them.
     */
    private Bitmap bitmap(Uri source) throws Exception {
        ImageDecoder.Source decoded = ImageDecoder.createSource(getContentResolver(), source);
        return ImageDecoder.decodeBitmap(decoded, (decoder, info, ignored) -> {
            Size original = info.getSize();
            float ratio = Math.min(1f, 1800f / Math.max(original.getWidth(), original.getHeight()));
            decoder.setTargetSize(Math.max(1, (int) (original.getWidth() * ratio)),
                Math.max(1, (int) (original.getHeight() * ratio)));
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        });
    }

    /**
     * Writes the prepared JPEG as <id>.jpg under native-photos and returns its draft entry. The
     * width and height recorded are those of the downscaled bitmap.
     */
    private JSONObject prepare(Uri source, String id) throws Exception {
        Bitmap bitmap = bitmap(source);
        try {
            File dir = new File(getFilesDir(), "native-photos");
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("Stockage indisponible.");
            File destination = new File(dir, id + ".jpg");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Tries qualities from 85 down to 35 and keeps the first encoding of at most 1,000,000
            // bytes. For example, 1.4 MB at 85 and 0.9 MB at 75 keeps quality 75.
            for (int quality : new int[]{85, 75, 65, 50, 35}) {
                buffer.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, buffer);
                if (buffer.size() <= 1_000_000) break;
            }
            // The buffer still holds the quality-35 attempt here. If even that is too large,
            // nothing is written and the photo is rejected.
            if (buffer.size() > 1_000_000) throw new IOException("Photo trop détaillée. Reprends-la plus près.");
            try (FileOutputStream output = new FileOutputStream(destination)) { buffer.writeTo(output); }
            return new JSONObject().put("id", id).put("file", destination.getName())
                    .put("width", bitmap.getWidth()).put("height", bitmap.getHeight());
        } finally { bitmap.recycle(); }
    }

    /**
     * Accepts only names of 36 lowercase hex or dash characters plus ".jpg", the shape
     * UUID.toString() gives. Reads and deletes therefore stay inside native-photos.
     */
    private File file(JSONObject item) throws Exception {
        String name = item.getString("file"); if (!name.matches("[a-f0-9-]{36}\\.jpg")) throw new Exception("Photo locale invalide.");
        return new File(new File(getFilesDir(), "native-photos"), name);
    }

    /**
     * Redraws the draft screen from draft. changePrepared (a payload already written) freezes the
     * note, photo removal and additions, so a retry sends exactly what was prepared.
     */
    private void photos() {
        base(isSwitch() ? "Changer de tâche" : "Fermer la tâche");
        label(draft.optString("label"));
        label(isSwitch() ? "Tu peux changer sans donner de raison. La note et les 6 photos sont facultatives. Le punch continue; cette tâche restera ouverte." : "Ajoute jusqu’à 10 photos et une note. Seul Fermer la tâche confirme la fin et arrête les punches de l’équipe sur cette tâche.");
        if (isSwitch()) label("Prochaine tâche : " + draft.optString("nextLabel"));
        JSONArray photos = draft.optJSONArray("photos");
        boolean changePrepared = draft.has("payloadFile");
        // Picking a different next task is possible only before the payload exists. It reopens the
        // picker in a new screen and closes this one.
        if (isSwitch() && !changePrepared) button("Choisir une autre tâche", () -> {
            startActivity(new Intent(this, NativeWidgetActivity.class).setAction("switch-picker"));
            finish();
        });
        label(isSwitch() ? "Raison du changement (facultative)" : "Note (facultative)");
        photoNote = new EditText(this);
        photoNote.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        photoNote.setMinLines(3); photoNote.setMinHeight(dp(112)); photoNote.setGravity(Gravity.TOP | Gravity.START);
        photoNote.setTextColor(0xff203b29); photoNote.setHintTextColor(0xff63715d);
        photoNote.setTextSize(16); photoNote.setPadding(dp(12), dp(12), dp(12), dp(12));
        photoNote.setHint(isSwitch() ? "Raison facultative — tu peux laisser vide" : "Note facultative");
        GradientDrawable border = new GradientDrawable();
        border.setColor(0xffffffff); border.setStroke(dp(2), 0xff82967b);
        border.setCornerRadius(dp(10)); photoNote.setBackground(border);
        // The note is capped at 500 characters for a switch and 1000 for a close.
        photoNote.setFilters(new InputFilter[]{new InputFilter.LengthFilter(isSwitch() ? 500 : 1000)});
        // The text is set before the watcher is attached, so filling the field does not trigger a
        // persist.
        photoNote.setText(draft.optString("note")); photoNote.setEnabled(!changePrepared);
        root.addView(photoNote, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // editingDraft pins the draft this field was built for. Once draft is replaced by an
        // import or a save, edits from this old field stop writing into the new one.
        JSONObject editingDraft = draft;
        photoNote.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (draft != editingDraft || working) return;
                // Every keystroke persists the whole draft synchronously. A failed commit appears
                // as an error label.
                try { draft.put("note", text.toString()); persist(); } catch (Exception err) { error(err); }
            }
            public void afterTextChanged(Editable text) {}
        });
        for (int index = 0; index < photos.length(); index++) {
            JSONObject item = photos.optJSONObject(index);
            try {
                // Sample size 4 decodes at a quarter of each dimension, so a 1800×1350 photo gives
                // a 450×337 thumbnail.
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 4;
                Bitmap thumbnail = BitmapFactory.decodeFile(file(item).getAbsolutePath(), options);
                if (thumbnail != null) {
                    ImageView view = new ImageView(this); view.setImageBitmap(thumbnail);
                    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(120)));
                }
            } catch (Exception | OutOfMemoryError err) { error(err); }
            label("Photo " + (index + 1));
            if (!changePrepared) {
                int finalIndex = index;
                button("Retirer cette photo", () -> {
                    // Deletes the file, removes the entry, persists and redraws. finalIndex stays
                    // valid because the screen is rebuilt after each removal.
                    try { file(photos.optJSONObject(finalIndex)).delete(); photos.remove(finalIndex); persist(); photos(); }
                    catch (Exception err) { error(err); }
                });
            }
        }
        // While a pending photo exists, saving, capturing and restarting are disabled until it is
        // resumed or replaced.
        boolean captureRequired = draft.has("pendingPhoto");
        if (captureRequired) {
            button("Reprendre la photo en attente", () -> {
                // Resuming marks the pending photo ready and runs the same import as a completed
                // capture.
                try { PhotoDraftState.ready(draft); persist(); importPhoto(); } catch (Exception err) { error(err); }
            });
            button("Remplacer la photo en attente", () -> new AlertDialog.Builder(this)
                .setMessage("Choisir une autre photo ? Les photos déjà ajoutées et les originaux sont conservés; la tâche reste en cours.")
                .setPositiveButton("Choisir", (dialog, value) -> {
                    // Replacing drops only the pending marker; the pending source is not
                    // discarded. It then opens the gallery picker.
                    try { draft.remove("pendingPhoto"); persist(); pending = null; photos(); choosePhoto(); }
                    catch (Exception err) { error(err); }
                }).setNegativeButton("Annuler", null).show());
        }
        // A switch can be confirmed with no photos. A close needs at least one photo, and both
        // need no pending capture.
        if (isSwitch()) footerButton(changePrepared ? "Vérifier et réessayer" : "Changer · raison facultative",
                this::savePhotos, !captureRequired);
        else footerButton(changePrepared ? "Vérifier et réessayer" : "Fermer la tâche",
                this::savePhotos, photos.length() > 0 && !captureRequired);
        // Switches allow up to 6 photos and closes up to 10. Once the payload is prepared, no more
        // can be added.
        if (photos.length() < (isSwitch() ? 6 : 10) && !changePrepared)
            footerButton(photos.length() == 0 ? "Prendre une photo" : "Ajouter une photo", this::capture, !captureRequired);
        if (photos.length() < (isSwitch() ? 6 : 10) && !changePrepared && !captureRequired)
            button("Choisir une photo dans la galerie", this::choosePhoto);
        if (photos.length() == 0) label(isSwitch()
            ? "Les photos sont facultatives. Le changement n’a lieu qu’après confirmation."
            : "La tâche reste en cours jusqu’à la sauvegarde d’une photo.");
        button("Garder le brouillon · retour au widget", this::finish);
        // Starting over persists the emptied draft before deleting any files. If the commit fails,
        // the photos stay on disk and still referenced.
        if (!changePrepared) footerButton("Recommencer", () -> new AlertDialog.Builder(this)
            .setMessage("Retirer ces photos et cette note ? La tâche reste en cours.")
            .setPositiveButton("Recommencer", (dialog, value) -> {
                try {
                    JSONArray discarded = draft.getJSONArray("photos");
                    JSONObject captured = draft.optJSONObject("pendingPhoto");
                    draft.put("photos", new JSONArray()).put("note", ""); draft.remove("pendingPhoto"); persist(); pending = null;
                    if (captured != null) CameraPhotoProvider.discard(this, Uri.parse(captured.getString("uri")));
                    for (int index = 0; index < discarded.length(); index++) file(discarded.getJSONObject(index)).delete();
                    photos();
                } catch (Exception err) { error(err); }
            }).setNegativeButton("Annuler", null).show(), !captureRequired);
    }

    /**
     * Serves both "in-picker" (start a task) and "switch-picker" (change the running task). It
     * shows a loading screen while Sync.refresh fetches fresh data.
     */
    private void switchPicker() {
        boolean punchIn = "in-picker".equals(mode);
        String flowTitle = punchIn ? "Punch in · Choisir la tâche" : "Changer de tâche";
        base(flowTitle);
        label("Chargement des tâches du chantier…");
        // Set by hand because this wait does not go through run(). It blocks the buttons until the
        // refresh callback clears it.
        working = true;
        Sync.refresh(this, () -> runOnUiThread(() -> {
            working = false;
            if (isDestroyed() || isFinishing()) return;
            try {
                JSONObject snapshot = WidgetControls.snapshot(this);
                // An error stored by the refresh becomes the picker's error screen.
                if (Sync.prefs(this).contains("error"))
                    throw new Exception(Sync.prefs(this).getString("error", "Lecture impossible."));
                if (!account.equals(snapshot.optString("accountId")))
                    throw new Exception("Le compte a changé. Actualise le widget.");
                // Punch-in needs no running timer and no meal. Switching needs a running timer.
                // Any other state means the widget is out of date.
                if (punchIn ? (snapshot.optJSONObject("running") != null
                    || snapshot.optJSONObject("meal") != null)
                    : snapshot.optJSONObject("running") == null)
                    throw new Exception("Le punch a changé. Reviens au widget et actualise.");
                base(flowTitle);
                label(snapshot.optString("title"));
                label(punchIn
                    ? "Toutes les tâches ouvertes, en ordre de priorité. Choisis puis confirme pour commencer."
                    : "Toutes les tâches ouvertes, en ordre de priorité. Fais défiler la liste. Ton punch continue; la raison est facultative.");
                // WidgetTaskChoices supplies the open tasks in display order. Each becomes a
                // numbered button starting at 1.
                java.util.List<JSONObject> ordered = WidgetTaskChoices.ordered(snapshot);
                label(ordered.size() + " tâches disponibles");
                int rank = 0;
                for (JSONObject task : ordered) {
                    Button button = new Button(this); button.setAllCaps(false);
                    button.setText((++rank) + ". " + task.optString("label"));
                    button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    button.setMinHeight(dp(60)); button.setPadding(dp(12), dp(12), dp(12), dp(12));
                    root.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    button.setOnClickListener(view -> {
                        if (working) return; try {
                            if (punchIn) {
                                // The command is built from the snapshot loaded with this list, so
                                // it refers to the state the user saw.
                                String command = WidgetCommand.create(snapshot, "in", task).toString();
                                new AlertDialog.Builder(this).setTitle("Punch in")
                                    .setMessage(task.optString("label"))
                                    .setPositiveButton("Commencer", (dialog, value) -> {
                                        // working stays set after the submit starts. The activity
                                        // closes when WidgetControls reports completion, so the
                                        // confirm button cannot send twice.
                                        if (working) return; working = true;
                                        WidgetControls.submit(this, command, () ->
                                            runOnUiThread(this::finish));
                                    }).setNegativeButton("Annuler", null).show();
                            } else {
                                // Switching continues in a new instance in "switch" mode, carrying
                                // the serialized command and the next task's label for openSwitch.
                                startActivity(new Intent(this, NativeWidgetActivity.class)
                                    .setAction("switch")
                                    .putExtra("switchCommand",
                                        WidgetCommand.create(snapshot, "switch", task).toString())
                                    .putExtra("nextLabel", task.optString("label")));
                                finish();
                            }
                        } catch (Exception err) { error(err); }
                    });
                }
                if (ordered.isEmpty()) label("Aucune autre tâche ouverte sur ce chantier.");
                footerButton("Actualiser la liste", this::switchPicker, true);
                footerButton("Retour au widget", this::finish, true);
            } catch (Exception err) {
                base("Liste indisponible");
                error(err); footerButton("Réessayer", this::switchPicker, true);
                footerButton("Retour au widget", this::finish, true);
            }
        }));
    }

    /**
     * Shows the last sync error or control message, the last read time, queued task closes, and
     * retry controls. It redraws itself after each action completes.
     */
    private void widgetStatus() {
        base("Punch compact · Synchronisation");
        SharedPreferences prefs = Sync.prefs(this);
        label(prefs.contains("error") ? prefs.getString("error", "")
            : prefs.getString("controlMessage", "Dernière lecture du widget"));
        long synced = prefs.getLong("synced", 0);
        // synced holds epoch milliseconds. It is shown as day/month hour:minute, using
        // SimpleDateFormat's default time zone.
        if (synced > 0) label("Lecture : " + new java.text.SimpleDateFormat("dd/MM HH:mm",
            Locale.CANADA_FRENCH).format(synced));
        // A stored pending command can be resubmitted. The button starts disabled if
        // WidgetControls reports a submit in progress when the screen is built.
        if (prefs.contains("pendingCommand"))
            footerButton("Vérifier et réessayer", () -> {
                working = true;
                WidgetControls.submit(this,
                    prefs.getString("pendingCommand", ""),
                    () -> runOnUiThread(() -> {
                        working = false;
                        if (!isDestroyed() && !isFinishing()) widgetStatus();
                    }));
            }, !WidgetControls.busy.get());
        try {
            // Lists the outbox entries for this account, each with its caption and either its
            // local error or a "to sync" text.
            java.util.List<JSONObject> queued = PhotoOutbox.items(this, account);
            if (!queued.isEmpty()) {
                label(queued.size() + " fermeture(s) en attente sur le téléphone");
                for (JSONObject item : queued) {
                    JSONObject upload = item.getJSONObject("photoUpload");
                    label(upload.optString("caption") + " · "
                            + item.optString("localError", "À synchroniser"));
                }
                footerButton("Réessayer les envois", () -> {
                    // Sets the retry flag, then refreshes so the sync run picks up the outbox.
                    Sync.prefs(this).edit().putBoolean("retryPhotoOutbox", true).apply();
                    working = true;
                    Sync.refresh(this, () -> runOnUiThread(() -> {
                        working = false;
                        if (!isDestroyed() && !isFinishing()) widgetStatus();
                    }));
                }, true);
            }
        } catch (Exception err) { error(err); }
        footerButton("Actualiser", () -> {
            working = true;
            Sync.refresh(this, () -> runOnUiThread(() -> {
                working = false;
                if (!isDestroyed() && !isFinishing()) widgetStatus();
            }));
        }, !WidgetControls.busy.get());
        // A zero read time means the widget has never loaded data, so a sign-in button is offered.
        if (synced == 0) footerButton("Me connecter", () -> {
            startActivity(new Intent(this, MainActivity.class).setAction("settings"));
            finish();
        }, true);
        footerButton("Retour au widget", this::finish, true);
    }

    /**
     * Validates the switch command against the live snapshot. Its account, entry id and revision
     * must all match the running entry, otherwise the punch changed after the choice was made.
     */
    private void openSwitch() {
        try {
            JSONObject command = new JSONObject(getIntent().getStringExtra("switchCommand"));
            JSONObject entry = command.getJSONObject("timeEntry");
            JSONObject running = WidgetControls.snapshot(this).optJSONObject("running");
            if (!command.getString("clientAccountId").equals(account) || running == null
                    || !entry.getString("id").equals(running.getString("id"))
                    || entry.getInt("revision") != running.getInt("revision"))
                throw new Exception("Le punch a changé. Actualise le widget avant de choisir la prochaine tâche.");
            switchEntry = entry.getString("id");
            // The entry id becomes part of a preference key and a file name, so it must be 1 to
            // 100 letters, digits, underscores or dashes.
            if (!switchEntry.matches("[a-zA-Z0-9_-]{1,100}")) throw new Exception("Pointage invalide.");
            String stored = Sync.prefs(this).getString(draftKey(), "");
            // An existing draft must belong to this account and this entry. A draft for another
            // entry is kept and reported instead of being overwritten.
            if (!stored.isEmpty()) {
                draft = new JSONObject(stored);
                if (!account.equals(draft.getString("account"))
                        || !draft.getJSONObject("command").getJSONObject("timeEntry")
                            .getString("id").equals(entry.getString("id")))
                    throw new Exception("Un brouillon de changement existe pour un autre pointage. Il est conservé. Reviens à ce pointage ou utilise l’application pour changer la tâche actuelle.");
                // Before a payload exists, the command and next label are updated to the latest
                // choice. Once prepared, the old command stays so a retry sends the same payload.
                if (!draft.has("payloadFile")) draft.put("command", command)
                    .put("nextLabel", getIntent().getStringExtra("nextLabel"));
            } else {
                String project = running.getString("project");
                String taskId = running.getString("task_id");
                draft = new JSONObject().put("account", account).put("project", project)
                    .put("reference", project + ":" + ("pharmaprix".equals(project)
                            && !taskId.startsWith("operation:") ? "task:" : "") + taskId)
                    .put("label", running.getString("task_label"))
                    .put("command", command)
                    .put("nextLabel", getIntent().getStringExtra("nextLabel"))
                    .put("photos", new JSONArray());
            }
            // Persists now, so a new draft or an updated command survives before any photo is
            // taken.
            persist();
            JSONObject captured = draft.optJSONObject("pendingPhoto");
            if (captured != null) pending = Uri.parse(captured.getString("uri"));
            photos();
            if (captured != null && captured.optBoolean("ready")) importPhoto();
        } catch (Exception err) {
            draft = null; base("Changement non effectué"); error(err);
            button("Retour au widget", this::finish);
        }
    }

    /**
     * Sends the switch with its optional reason and photos. A pending capture blocks it, and the
     * note field is locked while it runs.
     */
    private void saveSwitch() {
        if (draft == null || draft.has("pendingPhoto")) return;
        if (photoNote != null) photoNote.setEnabled(false);
        run(() -> {
            synchronized (PHOTO_LOCK) {
                // Works from the persisted draft under PHOTO_LOCK, so the latest imported photos
                // and note are included.
                draft = new JSONObject(Sync.prefs(this).getString(draftKey(), "{}"));
                if (!draft.getString("account").equals(WidgetControls.snapshot(this).optString("accountId")))
                    throw new Exception("Reconnecte-toi au compte d’origine.");
                File payloadFile = new File(getFilesDir(), payloadName());
                JSONObject payload;
                // The first attempt copies the command and adds the trimmed reason and the Base64
                // photos under timeEntry. The file is written before the payloadFile flag is set,
                // so the flag always points to a complete file.
                if (!draft.has("payloadFile")) {
                    payload = new JSONObject(draft.getJSONObject("command").toString());
                    JSONArray localPhotos = draft.getJSONArray("photos");
                    JSONArray uploaded = new JSONArray();
                    for (int index = 0; index < localPhotos.length(); index++) {
                        JSONObject local = localPhotos.getJSONObject(index);
                        uploaded.put(new JSONObject().put("id", local.getString("id"))
                            .put("width", local.getInt("width")).put("height", local.getInt("height"))
                            .put("image", Base64.encodeToString(Files.readAllBytes(file(local).toPath()), Base64.NO_WRAP)));
                    }
                    payload.getJSONObject("timeEntry")
                        .put("reason", draft.optString("note").trim()).put("photos", uploaded);
                    try (FileOutputStream output = new FileOutputStream(payloadFile)) {
                        output.write(payload.toString().getBytes("UTF-8"));
                    }
                    draft.put("payloadFile", true); persist();
                } else payload = new JSONObject(readFile(payloadFile));
                try {
                    JSONObject result = Sync.write(payload);
                    JSONObject entry = payload.getJSONObject("timeEntry");
                    // The server must confirm saved, and echo both the entry id and the next id.
                    // Otherwise the draft and payload are kept for another try.
                    if (!result.optBoolean("saved")
                            || !entry.getString("id").equals(result.optString("id"))
                            || !entry.getString("nextId").equals(result.optString("nextId")))
                        throw new IOException("Changement non confirmé. Garde les photos et réessaie.");
                    // After confirmation, the local photos, the payload file and the draft key are
                    // all removed.
                    clearDraft();
                    return result;
                } catch (Sync.ApiException err) {
                    // For a status below 500, the prepared payload is dropped so the next attempt
                    // rebuilds it from the draft. Server errors of 500 and above keep it for an
                    // identical resend. Either way the error is rethrown to run().
                    if (err.status < 500) {
                        draft.remove("payloadFile"); persist(); payloadFile.delete();
                    }
                    throw err;
                }
            }
        }, result -> {
            // Refreshes the widget data, leaves a confirmation message for the widget, and closes.
            Sync.refresh(this, null);
            WidgetControls.message(this,
                "Changement enregistré. Les notes et photos fournies sont conservées sur la tâche précédente.");
            finish();
        });
    }

    /**
     * Writes each char as lowercase hex of at least two digits; "p:1" gives "703a31". Chars above
     * 0xFF give more digits, so '€' gives "20ac".
     */
    private String encodedReference(String reference) {
        StringBuilder output = new StringBuilder();
        for (char value : reference.toCharArray())
            output.append(String.format(Locale.ROOT, "%02x", (int) value));
        return output.toString();
    }

    /**
     * Reads a file as UTF-8 and stops with an error once more than 16,000,000 bytes have been
     * read.
     */
    private String readFile(File file) throws Exception {
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                if (output.size() > 16_000_000) throw new IOException("Fichier trop volumineux.");
            }
            return output.toString("UTF-8");
        }
    }

    /**
     * Closes the task by queuing the photos in the outbox rather than sending them directly.
     * Switches are routed to saveSwitch.
     */
    private void savePhotos() {
        if (isSwitch()) { saveSwitch(); return; }
        if (photoNote != null) photoNote.setEnabled(false);
        run(() -> {
            synchronized (PHOTO_LOCK) {
                // If a saved close is already recorded, that record is returned without touching
                // the draft.
                if (Sync.prefs(this).contains("nativePhotoSaved"))
                    return new JSONObject(Sync.prefs(this).getString("nativePhotoSaved", "{}"));
                draft = new JSONObject(Sync.prefs(this).getString(draftKey(), "{}"));
                if (!draft.getString("account").equals(WidgetControls.snapshot(this).optString("accountId")))
                    throw new Exception("Reconnecte-toi au compte qui a pris les photos, puis réessaie.");
                File payloadFile = new File(getFilesDir(), payloadName());
                JSONObject payload;
                if (!draft.has("payloadFile")) {
                    // completedAt is taken when the payload is first built. Retries reuse the
                    // file, so the original time is kept.
                    String completedAt = Instant.now().toString();
                    JSONArray images = new JSONArray();
                    JSONArray photos = draft.getJSONArray("photos");
                    for (int index = 0; index < photos.length(); index++) {
                        JSONObject photo = photos.getJSONObject(index);
                        byte[] bytes = Files.readAllBytes(file(photo).toPath());
                        images.put(new JSONObject().put("id", photo.getString("id"))
                                .put("name", photo.getString("file"))
                                .put("width", photo.getInt("width"))
                                .put("height", photo.getInt("height"))
                                .put("image", Base64.encodeToString(bytes, Base64.NO_WRAP)));
                    }
                    // The first photo becomes the upload that carries the task metadata, and the
                    // rest go into taskCompletion.photos. With 3 photos, images 1 and 2 are
                    // secondary. The footer only enables saving when there is at least one photo.
                    JSONObject primary = images.getJSONObject(0);
                    JSONArray secondary = new JSONArray();
                    for (int index = 1; index < images.length(); index++) secondary.put(images.get(index));
                    primary.put("project", draft.getString("project"))
                            .put("kind", "chantier")
                            .put("date", LocalDate.now(QUEBEC).toString())
                            .put("caption", draft.getString("label"))
                            .put("reference", draft.getString("reference"))
                            .put("annotations", new JSONArray())
                            .put("taskCompletion", new JSONObject()
                                    .put("deferredContext", true).put("completedAt", completedAt)
                                    .put("photos", secondary).put("note", draft.optString("note").trim()));
                    payload = new JSONObject().put("clientAccountId", draft.getString("account"))
                            .put("photoUpload", primary);
                    try (FileOutputStream output = new FileOutputStream(payloadFile)) {
                        output.write(payload.toString().getBytes("UTF-8"));
                    }
                    draft.put("payloadFile", true); persist();
                } else payload = new JSONObject(readFile(payloadFile));
                // The payload is queued before the draft is cleared. If queuing throws, the draft
                // and payload file remain for a retry.
                PhotoOutbox.enqueue(this, payload);
                Sync.prefs(this).edit().putString("nativePhotoSaved", new JSONObject().put("account", draft.getString("account"))
                    .put("project", draft.getString("project")).put("label", draft.getString("label"))
                    .put("photoCount", draft.getJSONArray("photos").length()).toString()).commit();
                clearDraft();
                return new JSONObject().put("queued", true);
            }
        }, result -> {
            // Confirms local storage only. Sending happens when the outbox syncs.
            base("Fermeture sauvegardée sur le téléphone");
            label("Photos, note et heure conservées. L’envoi reprendra automatiquement au retour du réseau. Android peut retarder le travail en arrière-plan; ouvrir l’application relance aussi la synchronisation.");
            Sync.refresh(this, null);
            footerButton("Retour au widget", this::finish, true);
        });
    }

    /**
     * Shows the summary of a saved close. Its account must match the current one before the
     * next-task step is offered.
     */
    private void savedPhotos() {
        base("Photos sauvegardées · tâche terminée");
        try {
            JSONObject saved = new JSONObject(Sync.prefs(this).getString("nativePhotoSaved", "{}"));
            if (!saved.optString("account").equals(account))
                throw new Exception("Reconnecte-toi au compte qui a sauvegardé ces photos.");
            label(saved.getString("label"));
            label(saved.getInt("photoCount") + " photo(s) enregistrée(s). Les pointages de cette tâche sont arrêtés.");
            footerButton("Choisir ma prochaine tâche", this::nextTasks, true);
        } catch (Exception err) {
            error(err); footerButton("Me reconnecter", this::connect, true);
        }
        button("Retour au widget", this::finish);
    }

    /**
     * Loads the widget document for the saved project and stores it as the new snapshot. Version 2
     * and a matching account are required.
     */
    private void nextTasks() {
        run(() -> {
            JSONObject saved = new JSONObject(Sync.prefs(this).getString("nativePhotoSaved", "{}"));
            JSONObject document = Sync.read("api/document?project=widget&chantier="
                + Uri.encode(saved.getString("project")));
            if (document.optInt("version") != 2 || !saved.getString("account").equals(document.optString("accountId")))
                throw new Exception("Reconnecte-toi au compte qui a sauvegardé ces photos.");
            Sync.prefs(this).edit().putString("snapshot", document.toString())
                .putString("project", document.getString("project"))
                .putLong("synced", System.currentTimeMillis()).remove("error").commit();
            return document;
        }, document -> {
            JSONObject snapshot = (JSONObject) document;
            // The saved marker is removed only after the fresh snapshot is stored, so a failure
            // leaves the summary available.
            Sync.prefs(this).edit().remove("nativePhotoSaved").commit();
            // With no timer or meal running, the punch-in flow opens. Otherwise the existing punch
            // is left as it is.
            if (snapshot.optJSONObject("running") == null && snapshot.optJSONObject("meal") == null) {
                WidgetControls.show(this, "in");
            } else {
                WidgetControls.message(this,
                    "Photos sauvegardées. Un autre punch est déjà en cours; il est conservé.");
            }
            BoardWidget.updateAll(this); finish();
        });
    }

    /**
     * Deletes the local photos, ignoring entries that fail the name check, then the payload file
     * and the draft key. Both names depend on the current mode and switchEntry, so this must run
     * before those change.
     */
    private void clearDraft() {
        if (draft != null) {
            JSONArray localPhotos = draft.optJSONArray("photos");
            if (localPhotos != null) for (int index = 0; index < localPhotos.length(); index++) try {
                file(localPhotos.optJSONObject(index)).delete();
            } catch (Exception ignored) {
            }
        }
        new File(getFilesDir(), payloadName()).delete();
        Sync.prefs(this).edit().remove(draftKey()).commit();
        draft = null;
    }

    /**
     * Works on the bitmap already capped at 1800 px, so the pixel array holds at most 3,240,000
     * ints.
     */
    private String decode(Uri source) throws Exception {
        Bitmap bitmap = bitmap(source);
        try {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height]; bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return WidgetQr.decode(pixels, width, height);
        } finally { bitmap.recycle(); }
    }

    /**
     * WidgetQr.parse gives the site and photo values. Starting this second job works because run()
     * clears working before calling its follow-up.
     */
    private void readQr(String text) throws Exception {
        String[] parsed = WidgetQr.parse(text);
        String chantier = parsed[0], photo = parsed[1];
        run(() -> Sync.read("api/document?project=scan&chantier=" + Uri.encode(chantier) + "&photo=" + Uri.encode(photo)), value -> {
            JSONObject data = (JSONObject) value;
            JSONObject target = data.optJSONObject("target");
            base("Assignation du QR"); label(target == null ? "Cette photo n’a pas encore d’assignation." : target.optString("label"));
            if (target != null) {
                label(target.optString("group")); label("État : " + target.optString("status"));
            }
            JSONObject item = data.optJSONObject("photo");
            if (item != null) label(item.optString("caption", item.optString("name")));
            JSONArray states = data.optJSONArray("states");
            // Each state entry is listed as its stage and status.
            if (states != null) for (int index = 0; index < states.length(); index++) {
                JSONObject state = states.getJSONObject(index);
                label(state.optString("stage") + " : " + state.optString("status"));
            }
            button("Scanner un autre QR", this::capture); button("Retour au widget", this::finish);
        });
    }

    /**
     * Loads the current week, then lists only the entries that overlap today, each with its
     * rounded duration and the day's total.
     */
    private void hours() {
        base("Mes heures · aujourd’hui"); label("Heure du Québec · durées arrondies à 15 min");
        run(() -> Sync.read("api/document?project=clock-week&week=" + LocalDate.now(QUEBEC)), value -> {
            // A week fetched for a different account is rejected rather than shown.
            JSONObject week = (JSONObject) value; if (!account.equals(week.getJSONObject("account").getString("id"))) throw new Exception("Le compte a changé. Ferme et actualise le widget.");
            base("Mes heures · aujourd’hui"); LocalDate today = LocalDate.now(QUEBEC);
            // Today's bounds are midnight to midnight in the Quebec zone, so a daylight-saving
            // change day spans 23 or 25 hours.
            long dayStart = today.atStartOfDay(QUEBEC).toInstant().toEpochMilli(); long dayEnd = today.plusDays(1).atStartOfDay(QUEBEC).toInstant().toEpochMilli();
            long now = System.currentTimeMillis(); double total = 0; JSONArray entries = week.getJSONArray("entries");
            for (int index = 0; index < entries.length(); index++) {
                JSONObject item = entries.getJSONObject(index); long start = Instant.parse(item.getString("started_at")).toEpochMilli();
                // An open entry runs until now, and a closed one is clipped to now as well.
                long end = item.isNull("ended_at") ? now : Math.min(now, Instant.parse(item.getString("ended_at")).toEpochMilli());
                long overlapStart = Math.max(start, dayStart); long overlapEnd = Math.min(end, dayEnd);
                // Any entry that overlaps today is listed. For example, 22:00 yesterday to 02:00
                // today overlaps 00:00 to 02:00.
                if (overlapEnd > overlapStart) {
                    // ClockRounding gets the full span, today's bounds and the break. It returns
                    // the minutes counted for today, which are added to the total.
                    int breakMinutes = item.optInt("break_minutes"); double hours = ClockRounding.overlap(start, end, dayStart, dayEnd, breakMinutes); total += hours;
                    label(item.optString("task_label")); label(time(item.getString("started_at")) + " → " + (item.isNull("ended_at") ? "En cours" : time(item.getString("ended_at"))) + " · " + BoardWidget.hours(hours));
                    // Adjusting is offered only for an unlocked entry on a sheet whose status is
                    // not "locked".
                    if (item.optInt("locked") == 0 && !"locked".equals(week.getJSONObject("sheet").optString("status"))) {
                        button("Ajuster", () -> editHours(item));
                    }
                }
            }
            label("TOTAL : " + BoardWidget.hours(total)); button("Actualiser", this::hours); button("Retour au widget", this::finish);
        });
    }

    /**
     * Formats an ISO instant as 24-hour hour and minute in the Quebec zone.
     */
    private String time(String value) { return DateTimeFormatter.ofPattern("HH:mm").withZone(QUEBEC).format(Instant.parse(value)); }

    /**
     * Adds a caption label and a single-line input under it in the current root.
     */
    private EditText field(String caption, String value) {
        label(caption); EditText input = new EditText(this); input.setText(value); input.setSingleLine(true);
        root.addView(input); return input;
    }

    /**
     * Edits one entry's start, end, break and reason. Times are entered as local Quebec date and
     * time.
     */
    private void editHours(JSONObject item) {
        base("Ajuster mes heures"); label(item.optString("task_label")); label("Heure du Québec · format AAAA-MM-JJ HH:mm");
        label("Les limites des tâches voisines sans pause seront ajustées avec cette tâche.");
        // The same pattern formats the current values and parses the input, so unedited fields
        // parse back cleanly.
        DateTimeFormatter input = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm").withZone(QUEBEC);
        EditText start = field("Entrée", input.format(Instant.parse(item.optString("started_at"))));
        EditText end = field("Sortie · vide si en cours", item.isNull("ended_at") ? "" : input.format(Instant.parse(item.optString("ended_at"))));
        EditText pause = field("Pause non payée · minutes", Integer.toString(item.optInt("break_minutes")));
        EditText reason = field("Motif de l’ajustement", ""); pause.setInputType(InputType.TYPE_CLASS_NUMBER);
        button("Sauvegarder les heures", () -> {
            try {
                String ended = end.getText().toString().trim();
                // Parsing errors, such as a malformed time or an empty or non-numeric break, are
                // thrown here and shown through error(). The revision is sent so the server can
                // match the version being edited. A blank end becomes JSON null, meaning the entry
                // is still running.
                JSONObject entry = new JSONObject().put("action", "edit").put("id", item.getString("id")).put("revision", item.getInt("revision")).put("project", item.getString("project")).put("taskId", item.getString("task_id")).put("startedAt", LocalDateTime.parse(start.getText().toString().trim(), input).atZone(QUEBEC).toInstant().toString()).put("endedAt", ended.isEmpty() ? JSONObject.NULL : LocalDateTime.parse(ended, input).atZone(QUEBEC).toInstant().toString()).put("breakMinutes", Integer.parseInt(pause.getText().toString())).put("reason", reason.getText().toString().trim());
                JSONObject command = new JSONObject().put("clientAccountId", account).put("timeEntry", entry);
                // After the write, the widget data is refreshed and the hours screen reloads with
                // the new values.
                run(() -> Sync.write(command), result -> { Sync.refresh(this, null); hours(); });
            } catch (Exception err) { error(err); }
        });
        button("Annuler", this::hours);
    }

    /**
     * Back is ignored while a job runs, so the result is not delivered to a closing screen.
     */
    @Override public void onBackPressed() { if (!working) super.onBackPressed(); }


    @Override protected void onDestroy() {
        cameraPermission.cancel();
        // Tells the widgets to update as this screen closes, so changes made here show on the home
        // screen.
        BoardWidget.updateAll(this);
        super.onDestroy();
    }
}
