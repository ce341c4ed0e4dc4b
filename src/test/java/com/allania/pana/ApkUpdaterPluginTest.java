/*
 * Runs the ApkUpdater plugin inside a Robolectric MainActivity and reaches it only through the
 * "androidBridge" JavaScript interface. post() sends a bridge message, and answers() reads the
 * plugin's replies back from the scripts that RecordingWebView records. call() pairs the two under
 * a new callback id, and report() fakes the install-status broadcast, then waits for the next
 * installStatus event. start() must run before any helper because it builds the activity and finds
 * the bridge; serve() and apk() start a local https UpdateServer, which reset() closes after each
 * test.
 */
package com.allania.pana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import stubs.UpdateServer;

/** Drives ApkUpdater through the bridge as Capacitor's native-bridge.js does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ApkUpdaterPluginTest.RecordingWebView.class, ApkUpdaterPluginTest.NoServiceWorkers.class})
public class ApkUpdaterPluginTest {
  /** Every script that the bridge evaluates, in order (ShadowWebView keeps only the last). */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * Static because Robolectric creates the shadow instances; start() clears it, so each test
     * sees only the scripts from its own activity.
     */
    static final List<String> SCRIPTS = new ArrayList<>();

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // The script is only recorded, never run, and callback is never called, so answers() has to
      // parse the plugin's results out of the script text.
      SCRIPTS.add(script);
    }
  }

  /** Robolectric's ServiceWorkerController.getInstance() throws; the host gives a do-nothing one. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    public static ServiceWorkerController getInstance() {
      // Reports no settings (null) and ignores any client, so service-worker setup during the
      // activity's start has nothing to act on.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  ActivityController<MainActivity> controller;
  MessageHandler bridge;
  UpdateServer server;

  @Before
  public void start() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    // Set before setup(), so the activity finds a WebView package with this version name when it
    // is built.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // Cleared before setup(), so scripts from earlier tests are dropped and the ones this activity
    // sends while starting are kept.
    RecordingWebView.SCRIPTS.clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    WebView webView = controller.get().getBridge().getWebView();
    // native-bridge.js posts to the interface registered under this name; the cast lets the tests
    // call postMessage() directly.
    bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
  }

  /** Robolectric keeps this setting in a static field, beyond one test. */
  @After
  public void reset() {
    allowInstalls(false);
    if (server != null) {
      server.close();
    }
  }

  /** Starts the update-server stand-in on a new folder, trusted by this JVM, and returns the folder. */
  Path serve() throws Exception {
    Path folder = Files.createTempDirectory("updates");
    server = new UpdateServer(folder);
    // This is a JVM-wide default, so each serve() replaces it and later https connections trust
    // the newest server's self-signed certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(server.ssl.getSocketFactory());
    return folder;
  }

  void allowInstalls(boolean allowed) {
    shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(allowed);
  }

  /** Posts a call as native-bridge.js does (org.json also reads single quotes). */
  void post(String id, String method, String options) {
    // id and method are inserted unescaped, so they must not contain a quote; options must already
    // be JSON object text.
    bridge.postMessage("{'type':'message','callbackId':'" + id + "','pluginId':'ApkUpdater','methodName':'" + method
      + "','options':" + options + "}");
  }

  /** Waits for the {@code n}th answer (1 = first) to callback {@code id}; returns all its answers so far, as call() does. */
  List<String> answers(String id, int n) throws Exception {
    String prefix = "window.Capacitor.fromNative(";
    // Up to 1000 rounds of idling plus a 10 ms sleep, so a missing answer fails after roughly ten
    // seconds.
    for (int tries = 0; tries < 1000; tries++) {
      // Runs the tasks queued on the main thread, which is where replies from background work are
      // sent to the WebView.
      shadowOf(Looper.getMainLooper()).idle();
      List<String> found = new ArrayList<>();
      for (String script : RecordingWebView.SCRIPTS) {
        // The whole script list is scanned again each round, so found holds every answer so far,
        // in order, and never only the new ones.
        if (script.startsWith(prefix) && script.contains("\"callbackId\":\"" + id + "\"")) {
          // Drops the prefix and the last character, which relies on each reply script ending in
          // the ")" that closes fromNative(.
          JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
          // org.json writes "/" as "\/", so the undo makes URLs match server.url(); for example
          // {"status":"committed"} becomes {'status':'committed'}. Missing data gives the string
          // "null" through String.valueOf.
          found.add(answer.getBoolean("success") ? String.valueOf(answer.opt("data")).replace('"', '\'').replace("\\/", "/")
            : answer.getJSONObject("error").getString("message"));
        }
      }
      // With n = 0 this returns after the first scan, which report() uses to count the answers
      // already seen.
      if (found.size() >= n) {
        return found;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no answer " + n + " to " + id);
  }

  /** Calls {@code method}; returns its data as JSON in single quotes, or its error message. */
  String call(String method, String options) throws Exception {
    // For example, with 5 scripts recorded, call("install", …) uses the id c5install.
    String id = "c" + RecordingWebView.SCRIPTS.size() + method;
    post(id, method, options);
    return answers(id, 1).get(0);
  }

  /** Sends the status broadcast that the system sends for a session; returns the page's next installStatus. */
  String report(int status, Intent intent) throws Exception {
    // Only the answer after those already seen is returned, so earlier installStatus events are
    // not mistaken for this one.
    int seen = answers("status", 0).size();
    controller.get().sendBroadcast(intent.setAction("com.allania.pana.APK_INSTALL_STATUS")
      .setPackage("com.allania.pana").putExtra(PackageInstaller.EXTRA_STATUS, status));
    return answers("status", seen + 1).get(seen);
  }

  /** Serves an APK of 300 KB; returns the install options for it with its SHA-256, or with {@code sha256}. */
  String apk(String sha256) throws Exception {
    byte[] apk = new byte[300_000];
    Files.write(serve().resolve("app.apk"), apk);
    // %064x pads with zeros because BigInteger drops leading zeros, so the hex string always has
    // 64 digits.
    String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
    // Passing a sha256 such as "00" gives options whose hash cannot match the served bytes.
    return "{'url':'" + server.url("app.apk") + "','sha256':'" + (sha256 == null ? hash : sha256) + "'}";
  }

  int sessions() {
    return controller.get().getPackageManager().getPackageInstaller().getAllSessions().size();
  }

  @Test
  public void startsAndAnswersGetInstalledInfo() throws Exception {
    assertEquals("https://localhost", shadowOf(controller.get().getBridge().getWebView()).getLastLoadedUrl());
    String answer = call("getInstalledInfo", "{}");
    System.out.println("getInstalledInfo: " + answer);
    // canInstall follows setCanRequestPackageInstalls, which reset() leaves false.
    assertEquals("{'versionCode':1,'versionName':'1.0','canInstall':false}", answer);
    allowInstalls(true);
    assertEquals("{'versionCode':1,'versionName':'1.0','canInstall':true}", call("getInstalledInfo", "{}"));
  }

  @Test
  public void checkUpdateReadsTheManifest() throws Exception {
    Files.writeString(serve().resolve("update.json"),
      "{'versionCode':2,'versionName':'1.1','apkUrl':'app.apk','sha256':'ab12','notes':'Arreglos'}");
    // The manifest's relative apkUrl "app.apk" is expected back resolved against the manifest's
    // address.
    assertEquals("{'available':true,'installedVersionCode':1,'installedVersionName':'1.0','latestVersionCode':2,"
      + "'latestVersionName':'1.1','apkUrl':'" + server.url("app.apk") + "','sha256':'ab12','notes':'Arreglos','canInstall':false}",
      call("checkUpdate", "{'manifestUrl':'" + server.url("update.json") + "'}"));
  }

  @Test
  public void checkUpdateRejectsWhatItMayNotRead() throws Exception {
    Path folder = serve();
    // The 64 KiB notes make this manifest large enough that the test expects the generic read
    // failure for it, not a parsed result.
    Files.writeString(folder.resolve("big.json"), "{'versionCode':2,'apkUrl':'app.apk','notes':'" + "x".repeat(64 * 1024) + "'}");
    Files.writeString(folder.resolve("http.json"), "{'versionCode':2,'apkUrl':'http://127.0.0.1/app.apk'}");
    String check = "{'manifestUrl':'%s'}";
    // A non-https manifest address is refused before any connection; an http apkUrl is refused
    // even inside an https manifest.
    assertEquals("La dirección del manifiesto debe ser https.", call("checkUpdate", String.format(check, "http://127.0.0.1/u.json")));
    assertEquals("El servidor respondió 404 al consultar la versión.", call("checkUpdate", String.format(check, server.url("none.json"))));
    assertEquals("No se pudo consultar la versión publicada.", call("checkUpdate", String.format(check, server.url("big.json"))));
    assertEquals("La dirección del APK debe ser https.", call("checkUpdate", String.format(check, server.url("http.json"))));
  }

  @Test
  public void openInstallSettingsOpensTheUnknownAppsScreen() throws Exception {
    // openInstallSettings resolves without data, which answers() renders as "null".
    assertEquals("null", call("openInstallSettings", "{}"));
    Intent started = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
    assertEquals("package:com.allania.pana", started.getDataString());
  }

  @Test
  public void installStreamsCommitsAndReportsSuccess() throws Exception {
    allowInstalls(true);
    String options = apk(null);
    // Both listeners are registered before install, so the progress and installStatus events reach
    // the ids "progress" and "status".
    post("progress", "addListener", "{'eventName':'progress'}");
    post("status", "addListener", "{'eventName':'installStatus'}");
    assertEquals("{'status':'committed'}", call("install", options));
    List<String> progress = answers("progress", 2);
    // Only the last event is checked; it must show all 300000 bytes, which is 100 percent.
    assertEquals("{'percent':100,'downloaded':300000,'total':300000}", progress.get(progress.size() - 1));
    assertEquals(1, sessions());
    assertEquals("{'status':'success'}", report(PackageInstaller.STATUS_SUCCESS, new Intent()));
    // A second install succeeds after the success report, so the in-progress state must clear once
    // the status arrives.
    assertEquals("{'status':'committed'}", call("install", options));
  }

  @Test
  public void installRejectsWhatItMayNotDo() throws Exception {
    String options = apk("00");
    // The order of checks is shown: the https check comes before the permission check, and both
    // come before any download.
    assertEquals("La dirección del APK debe ser https.", call("install", "{'url':'http://127.0.0.1/app.apk'}"));
    assertEquals("PERMISSION_REQUIRED", call("install", options));
    allowInstalls(true);
    assertEquals("La descarga está dañada (la huella no coincide). No se instaló nada.", call("install", options));
    // A hash mismatch must leave no PackageInstaller session behind.
    assertEquals(0, sessions());
    // Not awaited, so the next install overlaps it; answers("first", 1) then waits for it before
    // reset() closes the server.
    post("first", "install", options);
    assertEquals("Ya hay una actualización en curso.", call("install", options));
    answers("first", 1);
  }

  @Test
  public void installStatusesReachThePage() throws Exception {
    post("status", "addListener", "{'eventName':'installStatus'}");
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    assertEquals("{'status':'pending_user_action'}",
      report(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirm)));
    Intent started = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(confirm.getAction(), started.getAction());
    // The confirm screen must start with FLAG_ACTIVITY_NEW_TASK set; the mask ignores any other
    // flags.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    assertEquals("{'status':'cancelled'}", report(PackageInstaller.STATUS_FAILURE_ABORTED, new Intent()));
    // The code is PackageInstaller's STATUS_FAILURE_INCOMPATIBLE value, and EXTRA_STATUS_MESSAGE
    // is passed through as the message.
    assertEquals("{'status':'error','code':7,'message':'incompatible'}", report(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
      new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "incompatible")));
  }

  @Test
  public void shutdownUnregistersTheStatusReceiver() {
    Intent status = new Intent("com.allania.pana.APK_INSTALL_STATUS");
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(status));
    // Drives the activity through its full lifecycle; after destroy no receiver for the status
    // action may remain on the application.
    controller.pause().stop().destroy();
    assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(status));
  }
}
