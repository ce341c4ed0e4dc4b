package com.allania.pana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
    static final List<String> SCRIPTS = new ArrayList<>();

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      synchronized (SCRIPTS) {
        SCRIPTS.add(script);
      }
    }
  }

  /** Robolectric's ServiceWorkerController.getInstance() throws; the host gives a do-nothing one. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    public static ServiceWorkerController getInstance() {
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
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    RecordingWebView.SCRIPTS.clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    WebView webView = controller.get().getBridge().getWebView();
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
    HttpsURLConnection.setDefaultSSLSocketFactory(server.ssl.getSocketFactory());
    return folder;
  }

  void allowInstalls(boolean allowed) {
    shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(allowed);
  }

  /** Posts a call as native-bridge.js does, under the callback id {@code id}. */
  void post(String id, String method, String options) {
    bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"ApkUpdater\",\"methodName\":\""
      + method + "\",\"options\":" + options + "}");
  }

  /** Waits for the {@code n}th answer (1 = first) to callback {@code id} and returns all its answers so far. */
  List<JSONObject> answers(String id, int n) throws Exception {
    String prefix = "window.Capacitor.fromNative(";
    for (int tries = 0; tries < 1000; tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      List<JSONObject> found = new ArrayList<>();
      synchronized (RecordingWebView.SCRIPTS) {
        for (String script : RecordingWebView.SCRIPTS) {
          if (script.startsWith(prefix) && script.contains("\"callbackId\":\"" + id + "\"")) {
            found.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
          }
        }
      }
      if (found.size() >= n) {
        return found;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no answer " + n + " to " + id);
  }

  /** Calls {@code method} and returns its answer. */
  JSONObject call(String method, String options) throws Exception {
    String id = "c" + RecordingWebView.SCRIPTS.size() + method;
    post(id, method, options);
    return answers(id, 1).get(0);
  }

  /** Calls {@code method}, which must reject, and returns its message. */
  String rejection(String method, String options) throws Exception {
    JSONObject answer = call(method, options);
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  @Test
  public void startsAndAnswersGetInstalledInfo() throws Exception {
    assertEquals("https://localhost", shadowOf(controller.get().getBridge().getWebView()).getLastLoadedUrl());
    JSONObject answer = call("getInstalledInfo", "{}");
    System.out.println(answer);
    JSONObject data = answer.getJSONObject("data");
    assertTrue(answer.getBoolean("success"));
    assertEquals(1, data.getLong("versionCode"));
    assertEquals("1.0", data.getString("versionName"));
    assertFalse(data.getBoolean("canInstall"));

    allowInstalls(true);
    assertTrue(call("getInstalledInfo", "{}").getJSONObject("data").getBoolean("canInstall"));
  }

  @Test
  public void checkUpdateReadsTheManifest() throws Exception {
    Files.writeString(serve().resolve("update.json"),
      "{\"versionCode\":2,\"versionName\":\"1.1\",\"apkUrl\":\"app.apk\",\"sha256\":\"ab12\",\"notes\":\"Arreglos\"}");
    JSONObject data = call("checkUpdate", "{\"manifestUrl\":\"" + server.url("update.json") + "\"}").getJSONObject("data");
    assertTrue(data.getBoolean("available"));
    assertEquals(1, data.getLong("installedVersionCode"));
    assertEquals("1.0", data.getString("installedVersionName"));
    assertEquals(2, data.getLong("latestVersionCode"));
    assertEquals("1.1", data.getString("latestVersionName"));
    assertEquals(server.url("app.apk"), data.getString("apkUrl"));
    assertEquals("ab12", data.getString("sha256"));
    assertEquals("Arreglos", data.getString("notes"));
    assertFalse(data.getBoolean("canInstall"));
  }

  @Test
  public void checkUpdateRejectsWhatItMayNotRead() throws Exception {
    Path folder = serve();
    Files.writeString(folder.resolve("big.json"), "{\"versionCode\":2,\"apkUrl\":\"app.apk\",\"notes\":\"" + "x".repeat(64 * 1024) + "\"}");
    Files.writeString(folder.resolve("http.json"), "{\"versionCode\":2,\"apkUrl\":\"http://127.0.0.1/app.apk\"}");
    String check = "{\"manifestUrl\":\"%s\"}";
    assertEquals("La dirección del manifiesto debe ser https.", rejection("checkUpdate", String.format(check, "http://127.0.0.1/u.json")));
    assertEquals("El servidor respondió 404 al consultar la versión.", rejection("checkUpdate", String.format(check, server.url("none.json"))));
    assertEquals("No se pudo consultar la versión publicada.", rejection("checkUpdate", String.format(check, server.url("big.json"))));
    assertEquals("La dirección del APK debe ser https.", rejection("checkUpdate", String.format(check, server.url("http.json"))));
  }

  @Test
  public void openInstallSettingsOpensTheUnknownAppsScreen() throws Exception {
    assertTrue(call("openInstallSettings", "{}").getBoolean("success"));
    Intent started = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
    assertEquals("package:com.allania.pana", started.getDataString());
  }
}
