package com.allania.pana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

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
}
