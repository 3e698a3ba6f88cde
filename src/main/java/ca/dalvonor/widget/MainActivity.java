/*
 * Hosts the app's web pages in one WebView and, for the "settings" action, a native settings
 * screen for the home-screen widgets. route() maps each incoming intent action to a page route,
 * and showWeb() builds a fresh WebView whose clients connect page requests to native features:
 * task and chooser photos, depth or laser measurement, sharing of photos and PDFs, data refresh
 * and delivery notifications. Pages reach the native side through modulfab-widget: links or
 * through requests to reserved paths that carry a per-WebView bridge token, and results go back as
 * window events sent with evaluateJavascript. Pending photo and measurement state lives in fields
 * that are checked against the current WebView and page generation before any result is delivered,
 * and onSaveInstanceState saves that state so it survives recreation.
 */
package ca.dalvonor.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Activité principale : page Web de l’application et réglages du widget. */
public class MainActivity extends Activity {
    /**
     * Gate for camera access. run() takes a granted and a denied callback, and cancel() is called
     * whenever the WebView is destroyed or a new file chooser opens.
     */
    private final CameraPermission cameraPermission = new CameraPermission();
    /**
     * Passes each permission answer and its request code to cameraPermission so that the callbacks
     * given to run() can go on.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        cameraPermission.result(this, request);
    }

    /** Refus explicite, sans consigner d’identifiant ni de document. */
    private void cameraPermissionDenied() {
        // Checks isFinishing and isDestroyed because the denial callback can arrive while the
        // activity is closing, and no toast should be shown then.
        if (!isFinishing() && !isDestroyed()) Toast.makeText(this, "Accès caméra refusé. Dans Paramètres Android → Applications → Bâtimax → Autorisations, autorise Appareil photo, puis réessaie. La galerie reste disponible.", Toast.LENGTH_LONG).show();
    }
    /**
     * web is the only live page, and measurementPage records which WebView asked for a
     * measurement. fileCallback is volatile because the gallery import thread compares it with the
     * callback it captured to detect a cancellation. cameraUri is the pending chooser capture, and
     * taskPhotoTarget is the JSON description of the task photo being taken.
     */
    private LinearLayout root; private WebView web, measurementPage; private volatile ValueCallback<Uri[]> fileCallback; private Uri cameraUri; private JSONObject taskPhotoTarget;
    /**
     * chooserImages and chooserMultiple keep the last chooser's request so onActivityResult can
     * choose between the image import and the platform result parser. handler runs on the main
     * looper, so the work it posts can touch views.
     */
    private boolean chooserImages = false, chooserMultiple = false; private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run asks the page to check its session, calls Sync.refresh and schedules itself again
     * 20 000 ms later. onResume starts it, and onPause and onDestroy remove it, so it runs only
     * between resume and pause.
     */
    private final Runnable poll = new Runnable() { public void run() { if (web != null) web.evaluateJavascript("window.dispatchEvent(new Event('modulfab-session-check'))", null); Sync.refresh(MainActivity.this, null); handler.postDelayed(this, 20_000); } };
    /**
     * onPageStarted increments measurementGeneration on every page start. A request stores the
     * generation it began under in measurementPageGeneration, so a result for an older page is
     * dropped. An empty measurementRequest means no measurement is pending. bridgeToken is
     * replaced for each new WebView and is read on WebView request threads, which is why it is
     * volatile.
     */
    private int measurementGeneration = 0, measurementPageGeneration; private String measurementRequest = "", measurementMode = ""; private volatile String bridgeToken = UUID.randomUUID().toString();
    /**
     * preparingPrint stops a second share from starting while a payload is being processed.
     * taskPhotoFile is the resized JPEG in the cache, and it is volatile because taskPhotoResponse
     * reads it on a request thread.
     */
    private boolean preparingPrint = false; private Uri taskPhotoUri; private volatile java.io.File taskPhotoFile;
    /**
     * taskPhotoReady means the camera returned a photo that has not yet reached the page. The
     * other three flags stop a resize, a camera launch or a readiness probe from starting twice.
     */
    private boolean taskPhotoReady = false, preparingTaskPhoto = false, openingTaskCamera = false, dispatchingTaskPhoto = false;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restores the pending chooser capture URI so onActivityResult can still publish or
        // discard the captured file after the activity is recreated.
        if (saved != null && saved.getString("cameraUri") != null) cameraUri = Uri.parse(saved.getString("cameraUri"));
        // A pending task photo takes priority over the saved page. The target, URI, ready flag and
        // resized file are restored, and the page that asked for the photo is reopened so
        // onPageFinished can deliver it.
        if (saved != null && saved.containsKey("taskPhotoTarget")) {
            try {
                // If the saved JSON cannot be read, the exception is swallowed and control falls
                // through to route() with the intent's action.
                taskPhotoTarget = new JSONObject(saved.getString("taskPhotoTarget")); taskPhotoUri = Uri.parse(saved.getString("taskPhotoUri")); taskPhotoReady = saved.getBoolean("taskPhotoReady");
                String imported = saved.getString("taskPhotoFile"); if (imported != null) taskPhotoFile = new java.io.File(imported);
                // Rebuilds the route the photo came from using flags in the target. For example,
                // {itemPhoto:true, progressPhoto:true, project:"abc", reference:"abc:1"} gives
                // ?chantier=abc&vue=tasks&action=add-progress-photo&photoReference=abc%3A1. A
                // target with only project "abc" gives ?vue=hours&chantier=abc, and a scan target
                // whose scanView is "vehicles" uses vue=vehicles.
                String route; if (taskPhotoTarget.optBoolean("itemPhoto")) route = "?chantier=" + Uri.encode(taskPhotoTarget.optString("project")) + (taskPhotoTarget.optBoolean("progressPhoto") ? "&vue=tasks&action=add-progress-photo&photoReference=" + Uri.encode(taskPhotoTarget.optString("reference")) : "&action=restore-item-photo");
                else route = "?vue=" + (taskPhotoTarget.optBoolean("scan") ? (taskPhotoTarget.optString("scanView").equals("vehicles") ? "vehicles" : "scan") : "hours") + (taskPhotoTarget.optBoolean("switchPhoto") ? "&action=switch" : "") + "&chantier=" + Uri.encode(taskPhotoTarget.optString("project"));
                // Returns so that route() does not replace the restored page with the page for the
                // intent action.
                showWeb(route); return;
            } catch (Exception ignored) {}
        } else if (saved != null && saved.getString("webRoute") != null) { showWeb(saved.getString("webRoute")); return; }
        // Without saved state, the launching intent's action picks the page; inside route(), a
        // null or MAIN action becomes the dashboard.
        route(getIntent().getAction());
    }
    /**
     * Saves webRoute only if its URL passes trusted(). On restore, showWeb loads such an https URL
     * as it is. Task-photo state is saved only when both the target and the URI exist, which
     * matches the containsKey check in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); if (web != null && web.getUrl() != null && trusted(Uri.parse(web.getUrl()))) outState.putString("webRoute", web.getUrl()); if (cameraUri != null) outState.putString("cameraUri", cameraUri.toString()); if (taskPhotoTarget != null && taskPhotoUri != null) { outState.putString("taskPhotoTarget", taskPhotoTarget.toString()); outState.putString("taskPhotoUri", taskPhotoUri.toString()); outState.putBoolean("taskPhotoReady", taskPhotoReady); if (taskPhotoFile != null) outState.putString("taskPhotoFile", taskPhotoFile.getAbsolutePath()); } }

    /**
     * Called only for configuration changes the activity handles itself. It asks for insets again
     * so the system-bar padding set in base() is recomputed, then lays out and redraws the
     * WebView.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); if (root != null) { root.requestApplyInsets(); root.requestLayout(); } if (web != null) { web.requestLayout(); web.invalidate(); } }
    /**
     * setIntent keeps getIntent() current, because route() reads extras such as deliveryProject
     * from it.
     */
    @Override public void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); route(intent.getAction()); }
    /**
     * Removing the poll before posting it keeps a single poll chain, even if onResume runs twice
     * without onPause between the calls.
     */
    @Override protected void onResume() { super.onResume(); WidgetRefreshJob.ensure(this); handler.removeCallbacks(poll); handler.post(poll); }
    /**
     * flush() writes the WebView cookies to persistent storage before the process can be stopped
     * in the background.
     */
    @Override protected void onPause() { super.onPause(); handler.removeCallbacks(poll); CookieManager.getInstance().flush(); Sync.refresh(this, null); }
    /**
     * Removing every handler message stops the poll, any photo retry and any import timeout.
     * finishFileChooser(null) answers an open chooser before the WebView goes away.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); finishFileChooser(null); destroyWeb(); super.onDestroy(); }
    /**
     * Clears web before destroying the old view so that every callback comparing its view with web
     * treats the old page as stale. The opening and dispatching flags are reset because a
     * destroyed view may never run the callbacks that would clear them. The view is removed from
     * its parent before destroy().
     */
    private void destroyWeb() { cameraPermission.cancel(); dispatchingTaskPhoto = false; openingTaskCamera = false; WebView old = web; web = null; if (old != null) { if (old.getParent() instanceof ViewGroup) ((ViewGroup) old.getParent()).removeView(old); old.destroy(); } }

    /** Ouvre le lecteur de profondeur ou laser seulement depuis la requête de la page active. */
    private void openNativeMeasurement(WebView view, String mode) {
        // Only the current WebView may ask, and only one measurement can be pending, which is the
        // case while measurementRequest is non-empty.
        if (view != web || !measurementRequest.isEmpty()) return;
        // Captures the page generation so that a navigation during the asynchronous read cancels
        // the request.
        int token = measurementGeneration;
        // The page puts its request in a hidden field. evaluateJavascript returns that value as a
        // JSON-encoded string literal, so a missing field arrives as an empty string.
        view.evaluateJavascript("document.getElementById('modulfab-" + mode + "-request')?.value || ''", payload -> {
            try {
                if (view != web || token != measurementGeneration || view.getUrl() == null || !trusted(Uri.parse(view.getUrl()))) return;
                // JSONTokener unwraps the JSON literal. A result that is not a string ends the
                // request silently.
                Object value = new JSONTokener(payload).nextValue();
                if (!(value instanceof String)) return;
                JSONObject request = new JSONObject((String) value);
                // UUID.fromString throws on a malformed id, and the catch handles it.
                String requestId = request.optString("requestId"); UUID.fromString(requestId);
                if ("depth".equals(mode)) {
                    String project = request.optString("project"), item = request.optString("reference");
                    // A depth request needs a project of 1 to 100 lowercase letters, digits or
                    // hyphens and a reference under that project. Project "site-a" accepts
                    // "site-a:wall-3" but refuses "site-b:wall-3", and any reference longer than
                    // 600 characters is refused.
                    if (!project.matches("[a-z0-9-]{1,100}") || !item.startsWith(project + ":") || item.length() > 600) return;
                }
                // Records who asked before launching, because measurementResult reads these fields
                // when the reader returns.
                measurementPage = view; measurementPageGeneration = token; measurementRequest = requestId; measurementMode = mode;
                // Request code 74 opens the depth reader and 75 the laser reader; onActivityResult
                // sends both results to measurementResult.
                startActivityForResult(new Intent(this, "depth".equals(mode) ? DepthMeasureActivity.class : LaserMeasureActivity.class), "depth".equals(mode) ? 74 : 75);
            } catch (Exception damaged) { measurementResult(RESULT_OK, new Intent().putExtra("error", "Impossible d’ouvrir le lecteur. Réessaie.")); }
        });
    }

    /** Transmet la mesure ou le résultat d’annulation à la page d’origine. */
    private void measurementResult(int result, Intent data) {
        // Copies the pending request and clears it first, so every exit, even one that drops the
        // result, leaves room for a new measurement.
        String requestId = measurementRequest, mode = measurementMode; WebView target = measurementPage;
        measurementRequest = ""; measurementPage = null;
        // Drops the result when nothing is pending, when the page was replaced or navigated after
        // the request so the generation changed, or when the current URL fails trusted().
        if (requestId.isEmpty() || target == null || target != web || measurementPageGeneration != measurementGeneration || target.getUrl() == null || !trusted(Uri.parse(target.getUrl()))) return;
        try {
            // Any result code other than RESULT_OK becomes "cancelled". An OK result with no data,
            // or with an error extra, is turned into status "error" with that message.
            JSONObject detail = new JSONObject().put("requestId", requestId).put("status", result == RESULT_OK ? "ok" : "cancelled");
            if (result == RESULT_OK && data != null && !data.hasExtra("error")) {
                if ("depth".equals(mode)) {
                    // A missing extra yields NaN and fails the finite check.
                    double metres = data.getDoubleExtra("metres", Double.NaN);
                    // Accepts only finite readings in the range (0, 20] metres: 3.5 is kept, while
                    // 0 or 25.3 becomes "Distance invalide.". A valid reading gets a new id and
                    // the current time as its capture time.
                    if (Double.isFinite(metres) && metres > 0 && metres <= 20) detail.put("reading", new JSONObject()
                        .put("id", UUID.randomUUID().toString()).put("metres", metres)
                        .put("capturedAt", java.time.Instant.now().toString()).put("source", "android-depth")
                        .put("precisionMm", JSONObject.NULL));
                    else detail.put("status", "error").put("message", "Distance invalide.");
                } else {
                    // A laser result carries a raw frame.
                    byte[] frame = data.getByteArrayExtra("frame");
                    // The frame must pass the packet reader's valid() check. It is then sent to
                    // the page Base64-encoded with no line breaks, together with the device extra.
                    if (frame != null && BoschPacketReader.valid(frame)) detail.put("frame", Base64.encodeToString(frame, Base64.NO_WRAP)).put("device", data.getStringExtra("device"));
                    else detail.put("status", "error").put("message", "Trame de mesure invalide.");
                }
            } else if (result == RESULT_OK) detail.put("status", "error").put("message", data == null ? "Résultat indisponible." : data.getStringExtra("error"));
            // JSONObject.toString produces object syntax that JavaScript accepts, so the detail
            // can be placed inline in the event script.
            target.evaluateJavascript("window.dispatchEvent(new CustomEvent('modulfab-" + mode + "-result',{detail:" + detail.toString() + "}))", null);
        } catch (Exception ignored) {}
    }

    /**
     * Clears fileCallback before calling it, so this method answers a chooser at most once, even
     * if onReceiveValue re-enters. Passing null tells the page the choice was cancelled.
     */
    private void finishFileChooser(Uri[] result) { ValueCallback<Uri[]> callback = fileCallback; fileCallback = null; if (callback != null) try { callback.onReceiveValue(result); } catch (RuntimeException ignored) {} }
    /** Signale à la page l’état du sélecteur de fichiers. */
    private void pickerStatus(String status, String message) { if (web == null || web.getUrl() == null || !trusted(Uri.parse(web.getUrl()))) return; web.evaluateJavascript("window.dispatchEvent(new CustomEvent('modulfab-file-picker-result',{detail:{status:" + JSONObject.quote(status) + ",message:" + JSONObject.quote(message) + "}}))", null); }

    /**
     * Gallery images are not handed over directly. Each one is decoded, scaled down and written
     * again as a JPEG into a new CameraPhotoProvider file on a worker thread, and the chooser
     * receives these copies.
     */
    private void receiveGallery(Intent data) {
        // GallerySelection.read may throw an exception whose message is meant for the user. That
        // message is shown, or a default one if it has none.
        Uri[] source; try { source = GallerySelection.read(data, chooserMultiple); } catch (Exception invalid) { String message = invalid.getMessage() == null ? "Photos indisponibles." : invalid.getMessage(); pickerStatus("error", message); Toast.makeText(this, message, Toast.LENGTH_LONG).show(); finishFileChooser(null); return; }
        // callback and owner are captured so that the worker and the timeout can tell whether the
        // chooser was answered or the page replaced in the meantime.
        ValueCallback<Uri[]> callback = fileCallback; WebView owner = web; if (callback == null || owner == null) { cameraError(); return; }
        pickerStatus("preparing", "Importation des photos de la galerie…");
        // After 60 000 ms the chooser is answered with null, unless it was already answered or the
        // page changed. The worker then sees that callback differs from fileCallback and stops.
        Runnable giveUp = () -> { if (callback == fileCallback && owner == web) { finishFileChooser(null); pickerStatus("error", "L’importation prend trop de temps. Télécharge la photo sur le téléphone, puis réessaie."); } }; handler.postDelayed(giveUp, 60_000);
        new Thread(() -> {
            java.util.ArrayList<Uri> imported = new java.util.ArrayList<>(); String problem = null;
            // The chooser is checked before each image so that a timeout or a new chooser stops
            // the import between files. Any failure with one image, including running out of
            // memory, becomes an IOException whose message gives the 1-based photo number.
            try { for (int i = 0; i < source.length; i++) { if (callback != fileCallback) throw new IOException("Importation annulée."); Bitmap bitmap = null; try {
                bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContentResolver(), source[i]), (decoder, info, unused) -> {
                    // Scales the longer side down to at most 1800 px and never up. A 4000 × 3000
                    // photo gets scale 0.45 and decodes at 1800 × 1350, while a 1200 × 900 photo
                    // keeps scale 1. Math.max(1, …) keeps each side at least one pixel.
                    android.util.Size size = info.getSize(); float scale = Math.min(1f, 1800f / Math.max(size.getWidth(), size.getHeight()));
                    decoder.setTargetSize(Math.max(1, (int) (size.getWidth() * scale)), Math.max(1, (int) (size.getHeight() * scale))); decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE); });
                // The copy is added to imported before it is written, so a failed write is still
                // discarded with the other copies.
                Uri copy = CameraPhotoProvider.create(this); imported.add(copy);
                // Writes the copy at JPEG quality 85; if compress returns false, the image counts
                // as unreadable.
                try (java.io.FileOutputStream stream = new java.io.FileOutputStream(CameraPhotoProvider.file(this, copy))) { if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)) throw new IOException(); }
            } catch (Exception | OutOfMemoryError unreadable) { throw new IOException("Impossible de lire la photo " + (i + 1) + ". Télécharge-la sur le téléphone ou choisis une copie JPEG/PNG, puis réessaie."); }
            finally { if (bitmap != null) bitmap.recycle(); } }
            } catch (Exception ready) { problem = ready.getMessage(); }
            // failure is an effectively final copy of problem that the UI lambda can capture.
            String failure = problem;
            // The timeout is cancelled first because the worker has finished in every case.
            runOnUiThread(() -> { handler.removeCallbacks(giveUp);
                // If the activity is closing, the page was replaced or the chooser was answered,
                // every copy is deleted and nothing is reported.
                if (isDestroyed() || isFinishing() || owner != web || callback != fileCallback) { for (Uri copied : imported) CameraPhotoProvider.discard(this, copied); return; }
                // On error, every copy made so far is deleted and the chooser gets null. On
                // success, the page receives the copies in the order they were picked.
                if (failure != null) { for (Uri copied : imported) CameraPhotoProvider.discard(this, copied); pickerStatus("error", failure); Toast.makeText(this, failure, Toast.LENGTH_LONG).show(); finishFileChooser(null); }
                else { finishFileChooser(imported.toArray(new Uri[0])); pickerStatus("selected", ""); } });
        }, "Batimax-gallery-import").start();
    }

    /**
     * Files from CameraPhotoProvider are removed by that provider. Any other URI is deleted
     * through the content resolver, and runtime failures are ignored.
     */
    private void discardCameraUri(Uri uri) {
        if (CameraPhotoProvider.owns(uri)) CameraPhotoProvider.discard(this, uri);
        else if (uri != null) try { getContentResolver().delete(uri, null, null); } catch (RuntimeException ignored) {}
    }

    /**
     * Provider files need no publishing. For other URIs, IS_PENDING is set to 0 so a pending
     * MediaStore item becomes visible, and errors are ignored.
     */
    private void publishCameraUri(Uri uri) {
        if (CameraPhotoProvider.owns(uri)) return;
        if (uri != null) try { android.content.ContentValues complete = new android.content.ContentValues(); complete.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0); getContentResolver().update(uri, complete, null, null); } catch (RuntimeException ignored) {}
    }

    /**
     * Shared message for photo failures; it is skipped while the activity is closing.
     */
    private void cameraError() { if (!isFinishing() && !isDestroyed()) Toast.makeText(this, "Photo non confirmée. Utilise Choisir dans la galerie; aucun punch n’a été arrêté.", Toast.LENGTH_LONG).show(); }
    /**
     * Every screen starts here: the old WebView is destroyed and a new vertical root becomes the
     * content view. The insets listener replaces the fixed top and bottom padding of 16 with the
     * system-bar insets plus 12; the sides stay at 18.
     */
    private void base() { destroyWeb(); root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(242,245,237)); root.setPadding(18,16,18,16); root.setOnApplyWindowInsetsListener((v,i) -> { android.graphics.Insets b = i.getInsets(android.view.WindowInsets.Type.systemBars()); v.setPadding(18,b.top+12,18,b.bottom+12); return i; }); setContentView(root); root.requestApplyInsets(); }
    /**
     * Adds a TextView to root, with sp given as a scaled-pixel text size.
     */
    private TextView text(String v,int sp){ TextView t=new TextView(this); t.setText(v); t.setTextSize(sp); t.setTextColor(Color.rgb(32,59,41)); t.setPadding(4,12,4,12); root.addView(t); return t; }
    /**
     * Full-width buttons with a minimum height of 52 dp converted to pixels, so 104 px at density
     * 2.0.
     */
    private void button(String label,Runnable action){ Button b=new Button(this); b.setText(label); b.setMinHeight((int)(getResources().getDisplayMetrics().density*52)); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setBackgroundResource(R.drawable.primary); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); p.setMargins(0,8,0,8); root.addView(b,p); b.setOnClickListener(x->action.run()); }
    /**
     * A missing or unreadable snapshot gives an empty object, so callers fall back to the defaults
     * of the opt methods.
     */
    private JSONObject snapshot(){ try{return new JSONObject(Sync.prefs(this).getString("snapshot","{}"));}catch(Exception e){return new JSONObject();}}
    /**
     * The snapshot's project takes priority over the stored preference, which itself has a
     * built-in default. The result is URL-encoded so it can go straight into query strings.
     */
    private String project(){ return Uri.encode(snapshot().optString("project",Sync.prefs(this).getString("project","pharmaprix"))); }
    /** Choisit la page à ouvrir selon l’action reçue. */
    private void route(String action){ if("settings".equals(action)){ settings(); return; }
        // A null action or a MAIN launch shows the dashboard.
        if(action==null||Intent.ACTION_MAIN.equals(action)) action="dashboard";
        // If the deliveryProject extra is missing, the chantier parameter is left empty.
        if("delivery".equals(action)){ showWeb("?vue=vehicles&chantier="+Uri.encode(getIntent().getStringExtra("deliveryProject")!=null?getIntent().getStringExtra("deliveryProject"):"")); return; }
        if("meal".equals(action)){ showWeb("?vue=hours&action=meal&chantier="+project()); return; }
        if("photo-finish".equals(action)){ startActivity(new Intent(this,NativeWidgetActivity.class).setAction("photo")); finish(); return; }
        // For example, "finish" opens ?vue=hours&action=complete&chantier=<project>, while
        // "cleanup" and "switch" keep their own names as the action.
        if("cleanup".equals(action)||"finish".equals(action)||"switch".equals(action)){ showWeb("?vue=hours&action="+("cleanup".equals(action)?"cleanup":("switch".equals(action)?"switch":"complete"))+"&chantier="+project()); return; }
        // current-guide takes the guide path of the running task and guide that of the next task.
        // Only paths starting with guide? or ?chantier= are opened; any other path falls through
        // the later checks to the hours page.
        if("guide".equals(action)||"current-guide".equals(action)){ JSONObject task=snapshot().optJSONObject("current-guide".equals(action)?"running":"next"); String guideUrl=task==null?"":task.optString("guidePath"); if(guideUrl.startsWith("guide?")||guideUrl.startsWith("?chantier=")){ showWeb(guideUrl); return; } }
        // "next" opens the next task only when no task is running; otherwise it falls through to
        // the hours page.
        if("next".equals(action)){ JSONObject task=snapshot().optJSONObject("next"); if(task!=null&&snapshot().optJSONObject("running")==null){ showWeb("?vue=hours&chantier="+project()+"&tache="+Uri.encode(task.optString("id"))); return; } }
        // A full URL: showWeb loads it as it is because it is https and passes trusted().
        if("dashboard".equals(action)){ showWeb("https://portal.example/app/"); return; }
        if("receipt".equals(action)){ showWeb("?vue=requests&type=receipt&chantier="+project()); return; }
        // These actions become the view name, so "memos" opens ?vue=memos&chantier=<project>.
        if("schedule".equals(action)||"help".equals(action)||"memos".equals(action)||"requests".equals(action)||"projects".equals(action)||"account".equals(action)){ showWeb("?vue="+action+"&chantier="+project()); return; }
        if("scan".equals(action)){ showWeb("?chantier="+project()+"&vue=scan&action=scan"); return; }
        // Any action not matched earlier ends on the hours page.
        if("site".equals(action)) showWeb("?chantier="+project());
        else if("plans".equals(action)) showWeb("?chantier="+project()+"&vue=plans");
        else if("mesures".equals(action)) showWeb("?chantier="+project()+"&vue=photos&action=measure");
        else showWeb("?vue=hours&chantier="+project());
    }
    /**
     * Builds the native settings screen on a new root; the logo is placed in a box 160 dp wide and
     * 94 dp high.
     */
    private void settings(){ base(); android.widget.ImageView logo=new android.widget.ImageView(this); logo.setImageResource(R.drawable.modulfab_logo); logo.setContentDescription("Bâtimax"); logo.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER); LinearLayout.LayoutParams logoParams=new LinearLayout.LayoutParams((int)(160*getResources().getDisplayMetrics().density),(int)(94*getResources().getDisplayMetrics().density)); logoParams.gravity=android.view.Gravity.CENTER_HORIZONTAL; root.addView(logo,logoParams); text("Bâtimax · "+AppVersion.name(this),24); text("Prochaine tâche · Guide · IN · Heures de la semaine",19); text("1. Connecte-toi avec ton compte habituel.\n2. Ajoute le widget.\n3. Choisis Punch compact (4 × 2) ou le grand widget (4 × 6).",16);
        // Reconnecting the widget goes through the web page; the other buttons open pages or
        // enable delivery notifications.
        button("Connecter / reconnecter le widget",()->showWeb("?vue=widget&widgetReconnect=1")); button("Activer les notifications de livraison",()->DeliveryNotifications.enable(this)); button("Ouvrir Ma journée",()->showWeb("?vue=widget")); button("Ouvrir mon punch",()->showWeb("?vue=hours")); button("Ajouter le grand widget Android",()->{
            // Asks the launcher to pin the board widget when it supports pin requests; otherwise a
            // dialog explains how to add it by hand.
            AppWidgetManager manager=getSystemService(AppWidgetManager.class); if(manager.isRequestPinAppWidgetSupported()) manager.requestPinAppWidget(new ComponentName(this,BoardWidget.class),null,null); else new AlertDialog.Builder(this).setMessage("Appui long sur ton écran d’accueil → Widgets → Bâtimax.").setPositiveButton("OK",null).show(); });
        button("Ajouter le widget Punch compact",()->{
        AppWidgetManager mgr=getSystemService(AppWidgetManager.class);
        // Same flow for the compact widget.
        if(mgr.isRequestPinAppWidgetSupported()) mgr.requestPinAppWidget(new ComponentName(this,MiniWidget.class),null,null);
        else new AlertDialog.Builder(this).setMessage("Appui long sur ton écran d’accueil → Widgets → Bâtimax → Punch compact.").setPositiveButton("OK",null).show();
        });
        // Picking a project stores its key as "project", refreshes, then rebuilds this screen on
        // the UI thread. Clearing the connection removes all cookies and, when that finishes, the
        // stored session keys, then updates the widgets and redraws. setContentView(scroll) must
        // come before scroll.addView(root): it detaches root from the window, and adding a view
        // that still has a parent throws.
        JSONObject snap=snapshot();JSONArray chantiers=snap.optJSONArray("projects");if(chantiers!=null&&chantiers.length()>0){text("Chantier affiché hors punch",15);String[] titles=new String[chantiers.length()];String[] keys=new String[chantiers.length()];for(int i=0;i<chantiers.length();i++){titles[i]=chantiers.optJSONObject(i).optString("title");keys[i]=chantiers.optJSONObject(i).optString("project");}button(snap.optString("title","Choisir le chantier"),()->new AlertDialog.Builder(this).setTitle("Chantier du widget").setItems(titles,(d,w)->{Sync.prefs(this).edit().putString("project",keys[w]).apply();Sync.refresh(this,()->runOnUiThread(this::settings));}).show());} text("Le widget reprend uniquement tes pointages et les tâches de tes chantiers autorisés. Pendant un punch, il affiche automatiquement le chantier actif.",14); text("Punch entrée / sortie, dîner, ménage et choix de tâche fonctionnent directement sur l’écran d’accueil. Les photos, QR et ajustements d’heures utilisent une fenêtre Android, puis reviennent au widget. Factures et mesures détaillées ouvrent encore leur éditeur dans l’application.",14); text("Actualisation après changement de tâche, en quittant l’application, au déverrouillage et au retour du réseau si Android garde l’application active. Pendant un punch : lecture à la minute quand le téléphone est déverrouillé. En veille, lecture planifiée toutes les 15 minutes, qu’Android peut retarder. Un ancien relevé est signalé; ↻ demande une lecture immédiate. Une session expirée demande une reconnexion.",13); button("Effacer la connexion sur ce téléphone",()->new AlertDialog.Builder(this).setTitle("Effacer la connexion locale ?").setMessage("Cela ne termine pas un punch en cours et ne supprime aucune heure sur le serveur.").setPositiveButton("Effacer",(d,w)->{CaptureProtection.accountChanging();CookieManager.getInstance().removeAllCookies(ok->{Sync.prefs(this).edit().remove("snapshot").remove("synced").remove("panel").remove("panelSnapshot").remove("pendingCommand").remove("project").remove("error").apply();BoardWidget.updateAll(this);settings();});}).setNegativeButton("Annuler",null).show()); ScrollView scroll=new ScrollView(this); setContentView(scroll); scroll.addView(root); }
    /** Ramène les liens https du site vers l’adresse de l’application. */
    private Uri appLink(Uri target){ String host=target.getHost(), path=target.getPath(); boolean standardHttps="https".equals(target.getScheme())&&target.getUserInfo()==null&&(target.getPort()==-1||target.getPort()==443); if(!standardHttps) return target; boolean site="portal.example".equals(host)||"www.batimax.example".equals(host)||"batimax.example".equals(host); if(!site) return target; if(path==null||path.isEmpty()||"/".equals(path))path="/app/"; else if("/app".equals(path)||"/modulfab".equals(path))path=path+"/"; if(!path.startsWith("/app/")&&!path.startsWith("/modulfab/")) return target; return target.buildUpon().authority("portal.example").path(path).build(); }
    /**
     * Accepts an https URL only when its host is the app host and its path starts with /modulfab/
     * or /app/. A path of exactly /app fails because the trailing slash is required.
     */
    private boolean trusted(Uri u){return "https".equals(u.getScheme())&&"portal.example".equals(u.getHost())&&u.getPath()!=null&&(u.getPath().startsWith("/modulfab/")||u.getPath().startsWith("/app/"));}
    /**
     * sms: and smsto: links become SENDTO with the recipient taken from SmsLink, plus the body as
     * sms_body when there is one. Other schemes open with VIEW. A missing handler or a link that
     * cannot be parsed shows a toast.
     */
    private void external(Uri u){ try{Intent in="sms".equals(u.getScheme())||"smsto".equals(u.getScheme())?new Intent(Intent.ACTION_SENDTO,Uri.fromParts("smsto",SmsLink.parse(u.toString()).recipient,null)):new Intent(Intent.ACTION_VIEW,u); SmsLink sms="sms".equals(u.getScheme())||"smsto".equals(u.getScheme())?SmsLink.parse(u.toString()):null; if(sms!=null&&sms.body!=null)in.putExtra("sms_body",sms.body); startActivity(in);}catch(ActivityNotFoundException|IllegalArgumentException e){Toast.makeText(this,"Aucune application pour ouvrir ce lien.",Toast.LENGTH_LONG).show();}}

    /** Demande l’accès caméra puis ouvre la photo de tâche, seulement depuis une page de confiance. */
    private void captureTaskPhoto(WebView view) {
        // The check is repeated in captureTaskPhotoAllowed because the permission callback can run
        // after the page has changed.
        if (view != web || view.getUrl() == null || !trusted(Uri.parse(view.getUrl()))) return;
        cameraPermission.run(this, () -> captureTaskPhotoAllowed(view), this::cameraPermissionDenied);
    }

    private void captureTaskPhotoAllowed(WebView view) {
        if (view != web || view.getUrl() == null || !trusted(Uri.parse(view.getUrl()))) return;
        // openingTaskCamera blocks a second launch while the target is still being read.
        if (openingTaskCamera || isFinishing() || isDestroyed()) return;
        // While a photo is pending, a second request never opens the camera; it only retries
        // delivery if the photo is already back.
        if (taskPhotoUri != null) { if (taskPhotoReady) deliverTaskPhoto(); return; }
        openingTaskCamera = true;
        // The target comes from a window global if one is set, otherwise from a hidden field. The
        // global is stringified so that both forms reach Java as one JSON-encoded string.
        view.evaluateJavascript("window.modulfabNativeTaskPhotoTarget ? JSON.stringify(window.modulfabNativeTaskPhotoTarget) : (document.getElementById('modulfab-task-photo-target')?.value || '')", payload -> {
            try {
                // Every throw below ends in the catch, which discards any URI created and resets
                // all task-photo state.
                if (isFinishing() || isDestroyed() || view != web || view.getUrl() == null || !trusted(Uri.parse(view.getUrl()))) throw new Exception("Page non autorisée.");
                Object value = new JSONTokener(payload).nextValue();
                if (!(value instanceof String)) throw new Exception("Tâche indisponible.");
                JSONObject target = new JSONObject((String) value);
                // Uses the same project and reference rules as depth measurement: project "site-a"
                // with reference "site-a:door" passes, and a reference under another project
                // fails.
                if (!target.optString("project").matches("[a-z0-9-]{1,100}") || target.optString("reference").length() > 600 || !target.optString("reference").startsWith(target.optString("project") + ":")) throw new Exception("Tâche invalide.");
                // URI and target are set before request 72 starts, so if the launch throws, the
                // catch can discard this URI.
                taskPhotoUri = CameraPhotoProvider.create(this); taskPhotoTarget = target; startActivityForResult(CameraPhotoProvider.capture(taskPhotoUri), 72);
            } catch (Exception cancelled) {
                // Removes any created file, then clears the flow so a new request can start.
                discardCameraUri(taskPhotoUri);
                taskPhotoReceived();
                cameraError();
            } finally { openingTaskCamera = false; }
        });
    }

    /** Retaille la photo dans un fil d’arrière-plan avant de la transmettre à la page. */
    private void deliverTaskPhoto() {
        if (isFinishing() || isDestroyed() || preparingTaskPhoto || taskPhotoUri == null || taskPhotoTarget == null) return;
        // A resized file from an earlier attempt, including one restored after recreation, is
        // reused without decoding again.
        if (taskPhotoFile != null && taskPhotoFile.exists()) { dispatchTaskPhoto(); return; }
        // source is captured so the worker's result can be matched with the photo still pending
        // when it finishes.
        preparingTaskPhoto = true; Uri source = taskPhotoUri;
        new Thread(() -> {
            // Any failure, including running out of memory, clears the task-photo state when the
            // same photo is still pending and shows the photo error; the bitmap is recycled in
            // every case.
            Bitmap bitmap = null; try {
                bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContentResolver(), source), (decoder, info, unused) -> {
                    // Same 1800 px limit as the gallery import: a 3024 × 4032 photo scales by
                    // 1800/4032 ≈ 0.446 to 1350 × 1800.
                    android.util.Size size = info.getSize(); float scale = Math.min(1f, 1800f / Math.max(size.getWidth(), size.getHeight()));
                    decoder.setTargetSize(Math.max(1, (int) (size.getWidth() * scale)), Math.max(1, (int) (size.getHeight() * scale)));
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE); });
                // Resized photos go to a task-photos folder in the app's cache; if the folder
                // cannot be created, the resize is abandoned.
                java.io.File directory = new java.io.File(getCacheDir(), "task-photos"); if (!directory.exists() && !directory.mkdirs()) throw new Exception("Stockage indisponible.");
                // A random name gives each resized photo a distinct URL, which taskPhotoResponse
                // compares exactly.
                java.io.File output = new java.io.File(directory, UUID.randomUUID().toString() + ".jpg");
                // Written at JPEG quality 82; if compress returns false, the photo counts as
                // unavailable.
                try (java.io.FileOutputStream stream = new java.io.FileOutputStream(output)) { if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 82, stream)) throw new Exception("Photo indisponible."); }
                // If the pending photo changed or the activity is closing, the new file is
                // deleted; otherwise it becomes taskPhotoFile and dispatch starts.
                runOnUiThread(() -> { preparingTaskPhoto = false; if (!isDestroyed() && !isFinishing() && source.equals(taskPhotoUri)) { taskPhotoFile = output; dispatchTaskPhoto(); } else output.delete(); });
            } catch (Exception | OutOfMemoryError unavailable) { runOnUiThread(() -> { preparingTaskPhoto = false; if (source.equals(taskPhotoUri)) taskPhotoReceived(); cameraError(); }); }
            finally { if (bitmap != null) bitmap.recycle(); }
        }).start();
    }

    /** Attend que la page cible soit prête avant de lui transmettre la photo. */
    private void dispatchTaskPhoto() {
        // Removes any queued retry first, so at most one readiness probe is waiting.
        handler.removeCallbacks(retryTaskPhoto);
        if (isFinishing() || isDestroyed() || dispatchingTaskPhoto || taskPhotoFile == null || taskPhotoTarget == null || web == null) return;
        // Captured so the callback can tell whether the page, file or target changed during the
        // probe.
        WebView view = web; java.io.File file = taskPhotoFile; JSONObject target = taskPhotoTarget;
        if (view.getUrl() == null || !trusted(Uri.parse(view.getUrl()))) return;
        // The readiness expression depends on the target. Item photos wait until
        // modulfabItemPhotoReady equals "accountId:reference", switch photos wait for the entry
        // id, scans wait for modulfabQrReady and all others for modulfabTaskPhotoReady. With
        // accountId "7" and reference "site-a:door", the page must hold "7:site-a:door".
        dispatchingTaskPhoto = true; String readiness = target.optBoolean("itemPhoto") ? "window.modulfabItemPhotoReady === " + JSONObject.quote(target.optString("accountId") + ":" + target.optString("reference")) : (target.optBoolean("switchPhoto") ? "window.modulfabSwitchPhotoReady === " + JSONObject.quote(target.optString("entryId")) : (target.optBoolean("scan") ? "window.modulfabQrReady === true" : "window.modulfabTaskPhotoReady === true"));
        // The flag is cleared before the staleness checks, so a later call can probe again even
        // when this answer is dropped.
        view.evaluateJavascript(readiness, ready -> { dispatchingTaskPhoto = false; if (isFinishing() || isDestroyed() || web != view || file != taskPhotoFile || target != taskPhotoTarget) return;
            // The probe result arrives as the text true; any other answer retries every 500 ms
            // until the page reports ready or the state changes. The page receives a copy of the
            // target plus a photoUrl whose last segment is the file name without .jpg, which
            // taskPhotoResponse serves.
            if (!"true".equals(ready)) { handler.postDelayed(retryTaskPhoto, 500); return; } try { JSONObject detail = new JSONObject(target.toString()); detail.put("photoUrl", "https://portal.example/modulfab/__native-task-photo/" + file.getName().replace(".jpg", "")); view.evaluateJavascript("window.dispatchEvent(new CustomEvent('modulfab-native-task-photo',{detail:" + detail.toString() + "}))", null); } catch (Exception broken) { cameraError(); } });
    }
    /**
     * A single Runnable instance, so removeCallbacks can find and cancel a queued retry.
     */
    private final Runnable retryTaskPhoto = this::dispatchTaskPhoto;
    /**
     * Ends the task-photo flow: it cancels a retry, discards the camera file and the resized copy,
     * and clears every field so the next request opens a new camera. The page requests it through
     * the task-photo-received command or link.
     */
    private void taskPhotoReceived() { handler.removeCallbacks(retryTaskPhoto); CameraPhotoProvider.discard(this, taskPhotoUri); if (taskPhotoFile != null) taskPhotoFile.delete(); taskPhotoFile = null; taskPhotoTarget = null; taskPhotoUri = null; taskPhotoReady = false; dispatchingTaskPhoto = false; }

    /** Exécute une commande native demandée par la page avec le jeton du pont. */
    private WebResourceResponse nativeCommandResponse(WebResourceRequest request) {
        // Runs on a WebView request thread, so it reads only its arguments and the volatile
        // bridgeToken and posts the command itself to the UI thread.
        Uri url = request.getUrl();
        // /app/ is mapped to /modulfab/ so both prefixes reach the same command path. Any other
        // request gets null and loads normally.
        boolean local = trusted(url) && url.getPath().replaceFirst("^/app/", "/modulfab/").startsWith("/modulfab/__native-command/");
        if (!local) return null;
        // Header names are compared ignoring case; if the header appears more than once, the last
        // value is kept.
        String header = null; for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) if ("X-Modulfab-Bridge".equalsIgnoreCase(entry.getKey())) header = entry.getValue();
        // The token is read once so that this check and the UI-thread check compare against the
        // same value.
        String command = url.getLastPathSegment(); String expected = bridgeToken;
        // Accepts only a GET that carries the current token and names one of the five commands;
        // any other request to the command path gets 403.
        boolean authentic = "GET".equals(request.getMethod()) && expected.equals(header) && ("task-camera".equals(command) || "task-photo-received".equals(command) || "refresh".equals(command) || "print-photo".equals(command) || "delivery-notifications".equals(command));
        // On the UI thread the token is compared again. showWeb replaces it with every new
        // WebView, so a command from a replaced page is dropped. print-photo is the remaining case
        // after the other four.
        if (authentic) runOnUiThread(() -> { if (!isDestroyed() && !isFinishing() && web != null && expected.equals(bridgeToken) && web.getUrl() != null && trusted(Uri.parse(web.getUrl()))) { if ("task-camera".equals(command)) captureTaskPhoto(web); else if ("task-photo-received".equals(command)) taskPhotoReceived(); else if ("refresh".equals(command)) { CookieManager.getInstance().flush(); Sync.refresh(this, null); } else if ("delivery-notifications".equals(command)) DeliveryNotifications.enable(this); else composePrintPhoto(web); } });
        // no-store keeps command replies out of the WebView cache.
        Map<String, String> headers = new HashMap<>(); headers.put("Cache-Control", "no-store");
        return new WebResourceResponse("application/json", "UTF-8", authentic ? 200 : 403, authentic ? "OK" : "Forbidden", headers, new ByteArrayInputStream((authentic ? "{\"accepted\":true}" : "{\"accepted\":false}").getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    /** Sert à la page la photo de tâche préparée dans le cache privé. */
    private WebResourceResponse taskPhotoResponse(WebResourceRequest request) {
        // taskPhotoFile is read once because taskPhotoReceived may clear it on the UI thread while
        // the request is being served.
        Uri url = request.getUrl(); java.io.File file = taskPhotoFile;
        // Other paths get null so they load normally.
        if (!trusted(url) || !url.getPath().replaceFirst("^/app/", "/modulfab/").startsWith("/modulfab/__native-task-photo/")) return null;
        try {
            // Serves only the current photo: the last path segment must equal the file name
            // without .jpg. Any other name, or no photo at all, gets an empty 404.
            if (file == null || !url.getLastPathSegment().equals(file.getName().replace(".jpg", ""))) throw new Exception();
            Map<String, String> headers = new HashMap<>(); headers.put("Cache-Control", "no-store");
            return new WebResourceResponse("image/jpeg", null, 200, "OK", headers, new java.io.FileInputStream(file));
        } catch (Exception missing) { return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", new HashMap<>(), new ByteArrayInputStream(new byte[0])); }
    }

    /** Signale à la page le résultat de l’envoi. */
    private void printResult(WebView view, String id, boolean ok, String error) {
        // A null error message removes the error key, because JSONObject.put drops the mapping for
        // a null value.
        try { JSONObject detail = new JSONObject(); detail.put("photo", id); detail.put("ok", ok); detail.put("error", error); view.evaluateJavascript("window.dispatchEvent(new CustomEvent('modulfab-print-result',{detail:" + detail.toString() + "}))", null); } catch (Exception ignored) {}
    }

    /** Partage l’image, le PDF ou le rapport préparé par la page. */
    private void composePrintPhoto(WebView view) {
        // preparingPrint blocks a second share until the payload callback ends; the finally block
        // resets it on every path.
        if (preparingPrint) return; preparingPrint = true;
        view.evaluateJavascript("document.getElementById('modulfab-print-payload')?.value || ''", payload -> {
            // photo starts empty so that a failure before parsing still reports, with an empty id.
            String photo = "";
            try {
                // The page is checked again after the asynchronous read.
                if (view.getUrl() == null || !trusted(Uri.parse(view.getUrl()))) throw new Exception("Page non autorisée.");
                Object value = new JSONTokener(payload).nextValue(); if (!(value instanceof String)) throw new Exception("Photo indisponible.");
                JSONObject request = new JSONObject((String) value); photo = request.optString("photo");
                // A pdf key selects PDF mode, and kind then picks progress-report or
                // credential-email. encoded comes from the pdf or image field to match.
                boolean pdf = request.has("pdf"); boolean progressReport = pdf && "progress-report".equals(request.optString("kind")); boolean credentialEmail = pdf && "credential-email".equals(request.optString("kind")); String address = request.optString("email").trim(); String encoded = request.optString(pdf ? "pdf" : "image"); String label = request.optString("label");
                // Only a progress report with share set to true skips the address check, and then
                // no recipient is put on the intent.
                boolean smartShare = progressReport && request.optBoolean("share", false);
                // Otherwise the address must match the platform e-mail pattern, be at most 254
                // characters long and contain no line break, comma or semicolon.
                if (!smartShare && (address.length() > 254 || !android.util.Patterns.EMAIL_ADDRESS.matcher(address).matches() || address.matches("(?s).*[\\r\\n,;].*"))) throw new Exception("Adresse courriel invalide.");
                // At most 16 000 000 Base64 characters, which is about 12 000 000 decoded bytes,
                // using only the standard alphabet with up to two trailing = signs. An empty
                // string fails because at least one character is required.
                if (encoded.length() > 16_000_000 || !encoded.matches("[A-Za-z0-9+/]+={0,2}")) throw new Exception("Photo trop volumineuse.");
                byte[] data = Base64.decode(encoded, Base64.DEFAULT);
                // PDF data must be at least 8 bytes and start with a fixed five-byte signature.
                // Image data must be at least 4 bytes, with fixed marker bytes at both its start
                // and its end.
                if (pdf) { if (data.length < 8 || data[0] != 37 || data[1] != 80 || data[2] != 68 || data[3] != 70 || data[4] != 45) throw new Exception("PDF invalide."); }
                else if (data.length < 4 || (data[0] & 255) != 255 || (data[1] & 255) != 216 || (data[data.length - 2] & 255) != 255 || (data[data.length - 1] & 255) != 217) throw new Exception("Image JPEG invalide.");
                // Shared files are kept in a print-photos folder in the app's cache.
                java.io.File directory = new java.io.File(getCacheDir(), "print-photos"); if (!directory.exists() && !directory.mkdirs()) throw new Exception("Stockage temporaire indisponible.");
                // Files older than 86 400 000 ms, which is 24 hours, are deleted before each new
                // file is written.
                java.io.File[] old = directory.listFiles(); if (old != null) for (java.io.File item : old) if (System.currentTimeMillis() - item.lastModified() > 86_400_000) item.delete();
                // Progress reports get the prefix rapport-, and the extension follows the data
                // type.
                String fileName = (progressReport ? "rapport-" : "") + UUID.randomUUID().toString() + (pdf ? ".pdf" : ".jpg");
                java.io.File file = new java.io.File(directory, fileName); try (java.io.FileOutputStream output = new java.io.FileOutputStream(file)) { output.write(data); }
                // The content URI ends with the cache file name, so it points to exactly this
                // file.
                Uri uri = Uri.parse("content://ca.dalvonor.widget.print/" + fileName); Intent send = new Intent(Intent.ACTION_SEND); send.setType(pdf ? "application/pdf" : "image/jpeg"); if (!smartShare) send.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
                // Cuts the text before replacing line breaks with spaces: a 300-character label
                // keeps its first 150 characters, and a subject keeps up to 200.
                send.putExtra(Intent.EXTRA_SUBJECT, credentialEmail ? request.optString("subject").substring(0, Math.min(200, request.optString("subject").length())).replaceAll("[\\r\\n]", " ") : (progressReport ? "Avancement des travaux — " + label.substring(0, Math.min(150, label.length())).replaceAll("[\\r\\n]", " ") : (pdf ? "Bâtimax · Étiquette QR pour impression" : "Bâtimax · Photo pour impression")));
                // Body limits are 20 000 characters for reports and credential mail, and 150 or
                // 500 label characters for QR labels and photos.
                send.putExtra(Intent.EXTRA_TEXT, progressReport || credentialEmail ? request.optString("body").substring(0, Math.min(20_000, request.optString("body").length())) : (pdf ? "Étiquette de " + label.substring(0, Math.min(150, label.length())) + ".\nImprimer le PDF à taille réelle (100 %), sans ajuster à la page. QR : 1 po × 1 po." : "Bonjour, voici la photo à imprimer : " + label.substring(0, Math.min(500, label.length())) + ".\nLa pièce jointe contient les annotations enregistrées."));
                // The ClipData and FLAG_GRANT_READ_URI_PERMISSION let the chosen app read the
                // attached URI.
                send.putExtra(Intent.EXTRA_STREAM, uri); send.setClipData(ClipData.newRawUri(credentialEmail ? "Carte de compétence" : (progressReport ? "Rapport d’avancement" : (pdf ? "Étiquette QR" : "Photo pour impression")), uri)); send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(send, credentialEmail ? "Envoyer la carte à un entrepreneur" : (progressReport ? "Partager le rapport PDF" : (pdf ? "Envoyer l’étiquette QR par courriel" : "Envoyer la photo par courriel"))));
                // The page is told ok as soon as the chooser starts, not when anything is sent.
                printResult(view, photo, true, "");
            } catch (Exception unavailable) { printResult(view, photo, false, unavailable instanceof ActivityNotFoundException ? "Aucune messagerie installée." : unavailable.getMessage()); }
            finally { preparingPrint = false; }
        });
    }

    /**
     * Back moves through the page history first and finishes the activity at its start; on the
     * settings screen, with no WebView, the default back handling runs.
     */
    private void goBack() { if (web != null && web.canGoBack()) web.goBack(); else if (web != null) finish(); else super.onBackPressed(); }
    /**
     * Every call builds a new WebView with a new bridge token. The chooser answers any older
     * chooser, then opens the camera (70) after permission or a picker (71). Each page start
     * increments measurementGeneration. A crashed renderer is rebuilt on the last URL passing
     * trusted(), or on the hours page. Finished pages passing trusted() get the token, and a ready
     * photo is delivered. Links to site hosts are rewritten by appLink. modulfab-widget: links act
     * only from pages passing trusted(), other schemes go to external(), and relative routes get
     * the /modulfab/ base.
     */
    private void showWeb(String route){ base(); bridgeToken = UUID.randomUUID().toString(); web=new WebView(this); root.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f)); WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setUserAgentString(s.getUserAgentString()+" ModulfabWidget/"+AppVersion.name(this)); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(true); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false); web.setWebChromeClient(new WebChromeClient(){ public boolean onJsConfirm(WebView confirmWeb,String url,String message,JsResult result){ new AlertDialog.Builder(MainActivity.this).setTitle("Bâtimax").setMessage(message).setPositiveButton("Confirmer",(dialog,which)->result.confirm()).setNegativeButton("Annuler",(dialog,which)->result.cancel()).setOnCancelListener(dialog->result.cancel()).show(); return true; } public boolean onShowFileChooser(WebView chooserWeb,ValueCallback<Uri[]> callback,WebChromeClient.FileChooserParams params){ cameraPermission.cancel(); finishFileChooser(null); fileCallback=callback; chooserMultiple=params.getMode()==WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE; chooserImages=GallerySelection.imagesOnly(params.getAcceptTypes()); try{ if(params.isCaptureEnabled()) cameraPermission.run(MainActivity.this,() -> { if(chooserWeb!=web||fileCallback!=callback) return; try { cameraUri=CameraPhotoProvider.create(MainActivity.this); startActivityForResult(CameraPhotoProvider.capture(cameraUri),70);} catch(Exception err){ discardCameraUri(cameraUri); cameraUri=null; finishFileChooser(null); cameraError(); } }, () -> { if(fileCallback == callback) { finishFileChooser(null); cameraPermissionDenied(); } }); else { Intent picker=chooserImages?new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE,chooserMultiple).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION):params.createIntent(); startActivityForResult(picker,71); } return true; }catch(Exception err){ discardCameraUri(cameraUri); cameraUri=null; finishFileChooser(null); Toast.makeText(MainActivity.this,"Impossible d’ouvrir la caméra ou le sélecteur. Réessaie ou utilise Galerie dans le formulaire.",Toast.LENGTH_LONG).show(); return true; } } }); web.setDownloadListener((u,agent,disposition,mime,size)->{ if(ApkUpdate.handles(u)) ApkUpdate.start(this,u,agent); else external(Uri.parse(u)); }); web.setWebViewClient(new WebViewClient(){ public void onPageStarted(WebView pageWeb,String u,Bitmap i){ CaptureProtection.page(u); measurementGeneration++; measurementRequest=""; measurementPage=null; } public boolean onRenderProcessGone(WebView failedWeb,RenderProcessGoneDetail detail){ if(failedWeb!=web)return true; String safeUrl=failedWeb.getUrl(); String recovery=safeUrl!=null&&trusted(Uri.parse(safeUrl))?safeUrl:"?vue=hours"; destroyWeb(); dispatchingTaskPhoto=false; handler.post(()->{ if(!isDestroyed()&&!isFinishing()){ showWeb(recovery); Toast.makeText(MainActivity.this,"Affichage rétabli. Vérifie les photos avant de sauvegarder.",Toast.LENGTH_LONG).show(); }}); return true; } public void onPageFinished(WebView pageWeb,String u){ CaptureProtection.page(u); if(pageWeb==web&&trusted(Uri.parse(u)))pageWeb.evaluateJavascript("window.modulfabNativeBridgeToken="+JSONObject.quote(bridgeToken)+";window.modulfabNativeMeasurements={platform:'android',depth:true,laser:true};window.dispatchEvent(new Event('modulfab-native-ready'));",null); CookieManager.getInstance().flush(); Sync.refresh(MainActivity.this,null); if(taskPhotoReady)deliverTaskPhoto(); } public WebResourceResponse shouldInterceptRequest(WebView hookedWeb,WebResourceRequest request){ String path=request.getUrl().getPath().replaceFirst("^/app/","/modulfab/"); if(trusted(request.getUrl())&&!"GET".equals(request.getMethod())&&("/modulfab/api/auth".equals(path)||"/modulfab/api/register".equals(path)))CaptureProtection.accountChanging(); WebResourceResponse command=nativeCommandResponse(request); return command==null?taskPhotoResponse(request):command; } public boolean shouldOverrideUrlLoading(WebView targetWeb,WebResourceRequest request){ Uri u=request.getUrl(); Uri nativeUrl=appLink(u); if(request.isForMainFrame()&&!nativeUrl.equals(u)){targetWeb.loadUrl(nativeUrl.toString());return true;} if(request.isForMainFrame()&&ApkUpdate.handles(nativeUrl.toString())&&targetWeb.getUrl()!=null&&trusted(Uri.parse(targetWeb.getUrl()))){ApkUpdate.start(MainActivity.this,nativeUrl.toString(),targetWeb.getSettings().getUserAgentString());return true;} if("modulfab-widget".equals(nativeUrl.getScheme())){ if(request.isForMainFrame()&&targetWeb.getUrl()!=null&&trusted(Uri.parse(targetWeb.getUrl()))){ if("refresh".equals(nativeUrl.getHost())){CookieManager.getInstance().flush();Sync.refresh(MainActivity.this,null);} else if("task-camera".equals(nativeUrl.getHost()))captureTaskPhoto(targetWeb); else if("task-photo-received".equals(nativeUrl.getHost()))taskPhotoReceived(); else if("print-photo".equals(nativeUrl.getHost()))composePrintPhoto(targetWeb); else if("depth-measure".equals(nativeUrl.getHost()))openNativeMeasurement(targetWeb,"depth"); else if("laser-measure".equals(nativeUrl.getHost()))openNativeMeasurement(targetWeb,"laser"); } return true; } if(trusted(nativeUrl))return false; external(nativeUrl); return true; } }); String target=route.startsWith("https://")&&trusted(Uri.parse(route))?route:"https://portal.example/modulfab/"+route; web.loadUrl(target); }
    /**
     * Codes 74 and 75 go to measurementResult. Code 72 publishes and delivers the task photo on
     * RESULT_OK and otherwise discards it. Image-only picker results (71) go to the gallery
     * import. Otherwise the camera file (70) is returned only on RESULT_OK and is published or
     * discarded, and 71 uses the platform parser. A photo that arrives after its chooser was
     * already answered only shows the error toast, and cameraUri is cleared on every chooser path.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data); if(request==74||request==75){ measurementResult(result,data); return; } if(request==72){ Uri photo=taskPhotoUri; if(photo==null)return; if(result==RESULT_OK){publishCameraUri(photo);taskPhotoReady=true;deliverTaskPhoto();}else{discardCameraUri(photo);taskPhotoReceived();} return; } if(request!=70&&request!=71) return; if(request==71&&chooserImages){ if(result==RESULT_OK)receiveGallery(data); else { finishFileChooser(null); pickerStatus("cancelled",""); } return; } try { Uri[] picked=(request==70&&cameraUri!=null)?(result==RESULT_OK?new Uri[]{cameraUri}:null):(request==71&&result==RESULT_OK?WebChromeClient.FileChooserParams.parseResult(result,data):null); if(request==70&&cameraUri!=null){ if(result==RESULT_OK)publishCameraUri(cameraUri); else discardCameraUri(cameraUri); } if(fileCallback==null&&picked!=null)cameraError(); finishFileChooser(picked); } catch(RuntimeException err){ cameraError(); finishFileChooser(null); } finally { cameraUri=null; } }
    /**
     * Goes through goBack so that back moves within the page history first.
     */
    @Override public void onBackPressed(){ goBack(); }
}
