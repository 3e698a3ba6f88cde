package ca.dalvonor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import ca.dalvonor.board.BoardStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity's settings, delivery notifications and capture protection, against the board stand-in. */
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
    board.capture.put("role", "owner").put("access", "admin").put("pageId", "p1").put("osmId", "p1");
    shadowOf(web).getWebViewClient().onPageFinished(web, url); Start.settle();
    assertFalse(secure(portal));
    Activity settings = open(new Intent(app, MainActivity.class).setAction("settings"));
    assertFalse(secure(settings));
    Start.tap(settings, "Effacer la connexion sur ce téléphone");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Start.settle();
    assertTrue(secure(portal) && secure(settings));
  }
}
