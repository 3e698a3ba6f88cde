package ca.dalvonor.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import ca.dalvonor.board.BoardStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * MainActivity's jobs against the board stand-in: settings, delivery notifications, capture
 * protection, and the page's links, bridge, photos, sharing, updates and measurements. The test plays
 * the page (calling the WebView's clients and answering its scripts) and the other apps (answering
 * activity results).
 */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
  private BoardStandIn board;
  private Application app;

  @Before public void place() throws Exception {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    board = Start.signedIn(BoardWidget.class);
  }

  @After public void stop() { board.stop(); }

  private static Activity open(Intent intent) throws Exception {
    Activity screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    Start.settle();
    return screen;
  }

  private static boolean secure(Activity screen) {
    return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
  }

  private static Notification[] posted() {
    return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().toArray(new Notification[0]);
  }

  @Test public void deliveriesEnabledInSettingsAreNotifiedOnceAndOpenTheirRoute() throws Exception {
    board.deliveries.put(new JSONObject().put("id", "d1").put("project", "chantier-sud").put("title", "Béton").put("message", "Camion à 14 h"));
    Activity settings = open(new Intent(app, MainActivity.class).setAction("settings"));
    Start.tap(settings, "Activer les notifications de livraison");
    assertEquals(1, posted().length);
    assertEquals("Béton", posted()[0].extras.getString(Notification.EXTRA_TITLE));
    board.deliveries.put(new JSONObject().put("id", "d2").put("project", "chantier-nord"));
    Sync.refresh(app, null); Start.settle();
    assertEquals(2, posted().length);
    Notification concrete = "Béton".equals(posted()[0].extras.getString(Notification.EXTRA_TITLE)) ? posted()[0] : posted()[1];
    Intent tapped = shadowOf(concrete.contentIntent).getSavedIntent();
    Activity portal = open(tapped);
    WebView web = Start.find(portal.getWindow().getDecorView(), WebView.class, null);
    String url = shadowOf(web).getLastLoadedUrl();
    assertEquals("https://portal.example/modulfab/?vue=vehicles&chantier=chantier-sud", url);
  }

  @Test public void noDeliveryIsNotifiedUntilTheUserEnablesIt() throws Exception {
    board.deliveries.put(new JSONObject().put("id", "d1").put("project", "chantier-sud"));
    Sync.refresh(app, null); Start.settle();
    assertEquals(0, posted().length);
  }

  @Test public void captureIsBlockedUntilTheRuleAllowsThePageAndAgainWhenTheAccountChanges() throws Exception {
    Activity portal = open(new Intent(app, MainActivity.class).setAction("hours"));
    assertTrue(secure(portal));
    WebView web = Start.find(portal.getWindow().getDecorView(), WebView.class, null);
    String url = shadowOf(web).getLastLoadedUrl();
    shadowOf(web).getWebViewClient().onPageFinished(web, url); Start.settle();
    assertTrue("a worker's page is not allowed", secure(portal));
    board.capture.put("role", "owner").put("access", "admin").put("pageId", "p1").put("currentPageId", "p1");
    shadowOf(web).getWebViewClient().onPageFinished(web, url); Start.settle();
    assertFalse(secure(portal));
    Activity settings = open(new Intent(app, MainActivity.class).setAction("settings"));
    assertFalse(secure(settings));
    Start.tap(settings, "Effacer la connexion sur ce téléphone");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Start.settle();
    assertTrue(secure(portal) && secure(settings));
  }

  /** A gallery app's content, serving image files by their path. */
  public static final class Gallery extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/png"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException { return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY); }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
  }

  private static WebView web(Activity portal) { return Start.find(portal.getWindow().getDecorView(), WebView.class, null); }

  /** A main-frame request of the page. */
  private static WebResourceRequest request(String url, Map<String, String> headers) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return headers; }
    };
  }

  /** The page follows a link. */
  private static boolean follow(WebView web, String url) throws Exception {
    boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, Map.of()));
    Start.settle();
    return handled;
  }

  /** The page answers the last script with that value. */
  private static void answer(WebView web, String value) throws Exception {
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    Start.settle();
  }

  private static void until(BooleanSupplier done) throws Exception {
    for (int round = 0; round < 300 && !done.getAsBoolean(); round++) Start.settle();
    assertTrue(done.getAsBoolean());
  }

  private static String script(WebView web) { return shadowOf(web).getLastEvaluatedJavascript(); }

  private static byte[] jpeg() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
    return out.toByteArray();
  }

  private static byte[] read(InputStream input) throws Exception { try (input) { return input.readAllBytes(); } }

  private String snapshot() { return Sync.prefs(app).getString("snapshot", ""); }

  @Test public void actionsLinksAndBridgeCommandsReachThePortalAndTheSync() throws Exception {
    Activity portal = open(new Intent(app, MainActivity.class).setAction("memos"));
    WebView web = web(portal);
    assertEquals("https://portal.example/modulfab/?vue=memos&chantier=chantier-nord", shadowOf(web).getLastLoadedUrl());
    assertTrue(follow(web, "https://www.batimax.example/app/plans"));
    assertEquals("https://portal.example/app/plans", shadowOf(web).getLastLoadedUrl());
    board.tasks.get(0).put("label", "Coffrage relu");
    follow(web, "modulfab-widget://refresh");
    assertTrue(snapshot().contains("Coffrage relu"));
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl()); Start.settle();
    String token = script(web).replaceFirst("(?s)^window.modulfabNativeBridgeToken=\"([^\"]+)\".*", "$1");
    board.tasks.get(0).put("label", "Coffrage repris");
    String command = "https://portal.example/modulfab/__native-command/refresh";
    WebResourceResponse refused = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(command, Map.of("X-Modulfab-Bridge", "other")));
    Start.settle();
    assertEquals(403, refused.getStatusCode());
    assertFalse(snapshot().contains("Coffrage repris"));
    WebResourceResponse accepted = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(command, Map.of("X-Modulfab-Bridge", token)));
    Start.settle();
    assertEquals(200, accepted.getStatusCode());
    assertTrue(snapshot().contains("Coffrage repris"));
  }

  @Test public void anImageChosenInTheGalleryReachesThePageAsAJpegCopy() throws Exception {
    Robolectric.setupContentProvider(Gallery.class, "gallery.example");
    File png = File.createTempFile("gallery", ".png");
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
    Activity portal = open(new Intent(app, MainActivity.class).setAction("hours"));
    WebView web = web(portal);
    AtomicReference<Uri[]> chosen = new AtomicReference<>();
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, chosen::set, new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[]{"image/*"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    });
    ShadowActivity.IntentForResult picker = shadowOf(portal).getNextStartedActivityForResult();
    shadowOf(portal).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(new Uri.Builder().scheme("content").authority("gallery.example").path(png.getPath()).build()));
    until(() -> chosen.get() != null);
    byte[] copy = read(app.getContentResolver().openInputStream(chosen.get()[0]));
    assertEquals(0xFF, copy[0] & 0xFF); assertEquals(0xD8, copy[1] & 0xFF);
    assertTrue(script(web).contains("modulfab-file-picker-result") && script(web).contains("selected"));
  }

  @Test public void aTaskPhotoFromTheCameraReachesThePageAndIsServed() throws Exception {
    Activity portal = open(new Intent(app, MainActivity.class).setAction("hours"));
    WebView web = web(portal);
    follow(web, "modulfab-widget://task-camera");
    answer(web, JSONObject.quote(new JSONObject().put("project", "chantier-nord").put("reference", "chantier-nord:t-coffrage").toString()));
    File photo = File.createTempFile("camera", ".jpg");
    java.nio.file.Files.write(photo.toPath(), jpeg());
    Start.camera(portal, photo.getPath());
    until(() -> script(web).contains("modulfabTaskPhotoReady"));
    answer(web, "true");
    assertTrue(script(web), script(web).contains("modulfab-native-task-photo"));
    String url = new JSONObject(script(web).replaceFirst("(?s).*\\{detail:(.*)\\}\\)\\)$", "$1")).getString("photoUrl");
    WebResourceResponse served = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, Map.of()));
    assertEquals("image/jpeg", served.getMimeType());
    assertEquals(0xD8, read(served.getData())[1] & 0xFF);
  }

  @Test public void aPrintPhotoIsSharedAsTheComposedJpeg() throws Exception {
    Activity portal = open(new Intent(app, MainActivity.class).setAction("hours"));
    WebView web = web(portal);
    follow(web, "modulfab-widget://print-photo");
    byte[] image = jpeg();
    answer(web, JSONObject.quote(new JSONObject().put("photo", "p1").put("image", Base64.encodeToString(image, Base64.NO_WRAP)).put("label", "Mur est").put("email", "chef@example.com").toString()));
    Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/jpeg", send.getType());
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Mur est"));
    assertArrayEquals(image, read(app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))));
    assertTrue(script(web).contains("modulfab-print-result") && script(web).contains("\"ok\":true"));
  }

  @Test public void anUpdateIsSavedInDownloadsAndAnOlderFileThanAskedIsRefused() throws Exception {
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), saved);
    Activity portal = open(new Intent(app, MainActivity.class).setAction("hours"));
    assertTrue(follow(web(portal), "https://updates.example/modulfab/widget/ModulfabWidget.apk?v=1.0"));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Téléchargement"));
    until(() -> ShadowDialog.getLatestDialog() != null);
    Dialog done = ShadowDialog.getLatestDialog();
    assertTrue(Start.texts(done.getWindow().getDecorView()), Start.texts(done.getWindow().getDecorView()).contains("Téléchargement terminé"));
    assertEquals("Deaxe-1.0.apk", shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
    assertArrayEquals(board.served, saved.toByteArray());
    follow(web(portal), "https://updates.example/modulfab/widget/ModulfabWidget.apk?v=1.5");
    until(() -> ShadowDialog.getLatestDialog() != done);
    assertTrue(Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("plus ancien que la mise à jour demandée"));
  }

  @Test public void smsAndOtherLinksOpenInTheirApps() throws Exception {
    Activity portal = open(new Intent(app, MainActivity.class).setAction("hours"));
    follow(web(portal), "sms:+15145551234?body=Bonjour");
    Intent sms = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, sms.getAction());
    assertEquals("+15145551234", sms.getData().getSchemeSpecificPart());
    assertEquals("Bonjour", sms.getStringExtra("sms_body"));
    follow(web(portal), "https://example.org/plan");
    Intent view = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/plan", view.getDataString());
  }

  /** The page asks for a measurement of that kind and its request starts the measuring screen. */
  private Activity measure(Activity portal, String kind, JSONObject request) throws Exception {
    follow(web(portal), "modulfab-widget://" + kind + "-measure");
    answer(web(portal), JSONObject.quote(request.put("requestId", UUID.randomUUID().toString()).toString()));
    Intent opened = shadowOf(portal).getNextStartedActivityForResult().intent;
    Activity screen = (kind.equals("depth") ? Robolectric.buildActivity(DepthMeasureActivity.class, opened) : Robolectric.buildActivity(LaserMeasureActivity.class, opened)).setup().get();
    Start.settle();
    return screen;
  }

  /** The measuring screen's result goes back to the portal. */
  private static void returned(Activity portal, Activity screen) throws Exception {
    assertTrue(screen.isFinishing());
    shadowOf(portal).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    Start.settle();
  }

  @Test public void aDepthMeasuredBetweenTwoPointsGoesBackToThePage() throws Exception {
    Activity portal = open(new Intent(app, MainActivity.class).setAction("hours"));
    DepthMeasureActivity depth = (DepthMeasureActivity) measure(portal, "depth", new JSONObject().put("project", "chantier-nord").put("reference", "chantier-nord:mur-est"));
    com.google.ar.core.Session.feed(0, 0, -1); com.google.ar.core.Session.feed(0.3f, 0.4f, -1);
    depth.onSurfaceCreated(null, null); depth.onSurfaceChanged(null, 1080, 1920); depth.onDrawFrame(null);
    Start.tap(depth, "Placer le 1er point"); depth.onDrawFrame(null); Start.settle();
    Start.tap(depth, "Placer le 2e point"); depth.onDrawFrame(null); Start.settle();
    Start.tap(depth, "Conserver la mesure brute");
    returned(portal, depth);
    assertTrue(script(web(portal)), script(web(portal)).contains("modulfab-depth-result") && script(web(portal)).contains("\"metres\":0.5"));
  }

  @Test public void aLaserFrameIsShownAndGoesBackToThePageAndABrokenOneIsRefused() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
    shadowOf(device).setName("GLM 50 C");
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    Activity portal = open(new Intent(app, MainActivity.class).setAction("hours"));
    Activity laser = measure(portal, "laser", new JSONObject());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    Start.tap(laser, "Rechercher les appareils");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertTrue(Start.texts(laser.getWindow().getDecorView()).contains("Recherche pendant 15 secondes"));
    Start.tap(laser, "GLM 50 C · 00:11:22:33:44:55");
    BluetoothGattService service = new BluetoothGattService(UUID.fromString("02a6c0d0-0451-4000-b000-fb3210111989"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic measures = new BluetoothGattCharacteristic(UUID.fromString("02a6c0d1-0451-4000-b000-fb3210111989"), BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    measures.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(measures);
    BluetoothGatt connection = shadowOf(device).getBluetoothGatts().get(0);
    ShadowBluetoothGatt gatt = shadowOf(connection);
    gatt.addDiscoverableService(service);
    gatt.allowCharacteristicNotification(measures);
    gatt.notifyConnection(device.getAddress());
    Start.settle();
    gatt.getGattCallback().onCharacteristicChanged(connection, measures, frame("c055100400000019049e3f0000000000000000f1")); Start.settle();
    assertFalse(Start.texts(laser.getWindow().getDecorView()).contains("Mesure brute"));
    gatt.getGattCallback().onCharacteristicChanged(connection, measures, frame("c055100400000019049e3f0000000000000000f0")); Start.settle();
    assertTrue(Start.texts(laser.getWindow().getDecorView()), Start.texts(laser.getWindow().getDecorView()).contains("Mesure brute : 1234,5 mm"));
    Start.tap(laser, "Utiliser cette mesure brute");
    returned(portal, laser);
    assertTrue(script(web(portal)), script(web(portal)).contains("modulfab-laser-result") && script(web(portal)).contains("\"frame\""));
  }

  private static byte[] frame(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int index = 0; index < bytes.length; index++) bytes[index] = (byte) Integer.parseInt(hex.substring(2 * index, 2 * index + 2), 16);
    return bytes;
  }
}
