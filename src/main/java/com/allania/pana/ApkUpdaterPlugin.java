/*
 * Capacitor plugin that lets the web layer read the installed version, open the unknown-sources
 * setting, check a remote JSON manifest for a newer build, and install an APK by streaming the
 * download straight into a PackageInstaller session. Network work runs on one background thread,
 * so a check and an install never overlap. The installing flag allows one install at a time. It is
 * set by install and cleared either by a failure in streamIntoInstaller or by the final status
 * that the receiver registered in load gets. install resolves once the session is committed; the
 * real outcome arrives later as an "installStatus" event, after "progress" events during the
 * download.
 */
package com.allania.pana;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Plugin de Capacitor "ApkUpdater": consulta un manifiesto publicado por https,
 * descarga el APK directo a una sesión de PackageInstaller y avisa del progreso
 * y del resultado de la instalación.
 */
@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdaterPlugin extends Plugin {
  /**
   * Shared by the commit PendingIntent and the receiver's IntentFilter; both must use the same
   * value or status broadcasts are never seen.
   */
  private static final String ACTION_STATUS = "com.allania.pana.APK_INSTALL_STATUS";
  /**
   * 64 * 1024 = 65536 bytes, the most readSmall accepts.
   */
  private static final int MAX_MANIFEST_BYTES = 64 * 1024;
  /**
   * Single thread, so queued checkUpdate and install tasks run one after another; shut down in
   * handleOnDestroy.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Stays true while a session waits for the user's confirmation, since that status is not final.
   */
  private final AtomicBoolean installing = new AtomicBoolean(false);
  private BroadcastReceiver statusReceiver;

  @Override
  public void load() {
    statusReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // A missing status extra defaults to STATUS_FAILURE and so lands in the error branch with
        // its code.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        JSObject data = new JSObject();
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
          // Android necesita confirmación del usuario: abrir el diálogo
          // estándar de confirmación.
          Intent confirm = getConfirmIntent(intent);
          if (confirm != null) {
            // Needed because the activity is started from a receiver context, not from an
            // activity.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(confirm);
          }
          data.put("status", "pending_user_action");
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
          installing.set(false);
          data.put("status", "success");
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
          installing.set(false);
          data.put("status", "cancelled");
        } else {
          installing.set(false);
          data.put("status", "error");
          data.put("code", status);
          data.put("message", message == null ? "" : message);
        }
        notifyListeners("installStatus", data);
      }
    };
    // Not exported, so only broadcasts from this app reach it; the status intent is addressed to
    // this package.
    ContextCompat.registerReceiver(
      getContext(),
      statusReceiver,
      new IntentFilter(ACTION_STATUS),
      ContextCompat.RECEIVER_NOT_EXPORTED
    );
  }

  @Override
  protected void handleOnDestroy() {
    if (statusReceiver != null) {
      try {
        getContext().unregisterReceiver(statusReceiver);
      } catch (IllegalArgumentException ignored) {
        // Ya estaba desregistrado.
      }
      // Cleared so a second destroy call skips unregistering.
      statusReceiver = null;
    }
    // shutdownNow also interrupts a download in progress.
    executor.shutdownNow();
  }

  @SuppressWarnings("deprecation")
  private static Intent getConfirmIntent(Intent statusIntent) {
    if (Build.VERSION.SDK_INT >= 33) {
      // Android 13+: getParcelableExtra con clase explícita evita la API
      // deprecada.
      return statusIntent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
    return statusIntent.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  private long installedVersionCode() throws Exception {
    PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
    // From API 28 the long version code is read; older releases only have the int field.
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  private String installedVersionName() throws Exception {
    PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
    return info.versionName == null ? "" : info.versionName;
  }

  private boolean canInstall() {
    // Below API 26 there is no per-app install permission to check, so this is always true there.
    return Build.VERSION.SDK_INT < 26 || getContext().getPackageManager().canRequestPackageInstalls();
  }

  @PluginMethod
  public void getInstalledInfo(PluginCall call) {
    try {
      JSObject data = new JSObject();
      data.put("versionCode", installedVersionCode());
      data.put("versionName", installedVersionName());
      data.put("canInstall", canInstall());
      call.resolve(data);
    } catch (Exception e) {
      call.reject("No se pudo leer la versión instalada.", e);
    }
  }

  @PluginMethod
  public void openInstallSettings(PluginCall call) {
    Intent intent = new Intent(
      Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
      Uri.parse("package:" + getContext().getPackageName())
    );
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(intent);
    // Resolves right after opening the screen; it does not report what the user chose.
    call.resolve();
  }

  @PluginMethod
  public void checkUpdate(PluginCall call) {
    String manifestUrl = call.getString("manifestUrl");
    if (!isHttps(manifestUrl)) {
      call.reject("La dirección del manifiesto debe ser https.");
      return;
    }
    // The network fetch and parsing run off the calling thread, and every path either resolves or
    // rejects the call.
    executor.execute(() -> {
      try {
        HttpURLConnection connection = open(manifestUrl);
        int code;
        String body;
        try {
          code = connection.getResponseCode();
          if (code != HttpURLConnection.HTTP_OK) {
            call.reject("El servidor respondió " + code + " al consultar la versión.");
            return;
          }
          body = readSmall(connection.getInputStream());
        } finally {
          // Disconnects even when a non-200 response returned early.
          connection.disconnect();
        }
        // versionCode and apkUrl are required, and a missing one throws into the generic
        // rejection; versionName, sha256 and notes default to an empty string.
        JSONObject remote = new JSONObject(body);
        long latestCode = remote.getLong("versionCode");
        long installedCode = installedVersionCode();
        URL base = new URL(manifestUrl);
        // A relative apkUrl such as pana-2.apk resolves against the manifest's location, while an
        // absolute http address stays http and is rejected below.
        String apkUrl = new URL(base, remote.getString("apkUrl")).toString();
        if (!isHttps(apkUrl)) {
          call.reject("La dirección del APK debe ser https.");
          return;
        }
        JSObject data = new JSObject();
        // Available only when the remote code is strictly higher; an equal or lower code gives
        // false.
        data.put("available", latestCode > installedCode);
        data.put("installedVersionCode", installedCode);
        data.put("installedVersionName", installedVersionName());
        data.put("latestVersionCode", latestCode);
        data.put("latestVersionName", remote.optString("versionName", ""));
        data.put("apkUrl", apkUrl);
        data.put("sha256", remote.optString("sha256", ""));
        data.put("notes", remote.optString("notes", ""));
        data.put("canInstall", canInstall());
        call.resolve(data);
      } catch (Exception e) {
        call.reject("No se pudo consultar la versión publicada.", e);
      }
    });
  }

  @PluginMethod
  public void install(PluginCall call) {
    String apkUrl = call.getString("url");
    String sha256 = call.getString("sha256", "");
    if (!isHttps(apkUrl)) {
      call.reject("La dirección del APK debe ser https.");
      return;
    }
    if (!canInstall()) {
      // A fixed code string the caller can match, for example to call openInstallSettings.
      call.reject("PERMISSION_REQUIRED");
      return;
    }
    // Atomically claims the single install slot; a second call while one is running is rejected
    // without touching the flag.
    if (!installing.compareAndSet(false, true)) {
      call.reject("Ya hay una actualización en curso.");
      return;
    }
    executor.execute(() -> streamIntoInstaller(call, apkUrl, sha256));
  }

  private void streamIntoInstaller(PluginCall call, String apkUrl, String expectedSha) {
    PackageInstaller installer = getContext().getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
      PackageInstaller.SessionParams.MODE_FULL_INSTALL
    );
    // Binds the session to this app's own package.
    params.setAppPackageName(getContext().getPackageName());
    if (Build.VERSION.SDK_INT >= 31) {
      // On API 31+ this asks the system to skip confirmation when it can; otherwise the receiver's
      // pending_user_action path opens the dialog.
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
    HttpURLConnection connection = null;
    PackageInstaller.Session session = null;
    // Tells the finally block whether the session must be abandoned.
    boolean committed = false;
    try {
      int sessionId = installer.createSession(params);
      session = installer.openSession(sessionId);

      connection = open(apkUrl);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IllegalStateException("El servidor respondió " + connection.getResponseCode() + " al descargar la actualización.");
      }
      // This is -1 when the server sends no length; openWrite then gets -1 as an unknown size.
      long total = connection.getContentLengthLong();
      long written = 0;
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream input = connection.getInputStream();
           OutputStream output = session.openWrite("pana.apk", 0, total > 0 ? total : -1)) {
        byte[] buffer = new byte[64 * 1024];
        int read;
        int lastPercent = -1;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
          digest.update(buffer, 0, read);
          written += read;
          // Long arithmetic keeps written * 100 from overflowing; for example 3,276,800 of
          // 13,107,200 bytes gives 25. An event fires only when the whole percent changes. With an
          // unknown total, percent stays -1, which equals the starting lastPercent, so no progress
          // events are sent.
          int percent = total > 0 ? (int) (written * 100 / total) : -1;
          if (percent != lastPercent) {
            lastPercent = percent;
            JSObject progress = new JSObject();
            progress.put("percent", percent);
            progress.put("downloaded", written);
            progress.put("total", total);
            notifyListeners("progress", progress);
          }
        }
        // Flushes the written data to storage before the stream closes and the session is
        // committed.
        session.fsync(output);
      }

      // Checked only when a hash was supplied. The expected value is trimmed and compared ignoring
      // case. A mismatch throws, so the session is abandoned uncommitted.
      if (expectedSha != null && !expectedSha.isEmpty()) {
        String actual = toHex(digest.digest());
        if (!actual.equalsIgnoreCase(expectedSha.trim())) {
          throw new IllegalStateException("La descarga está dañada (la huella no coincide). No se instaló nada.");
        }
      }

      Intent statusIntent = new Intent(ACTION_STATUS).setPackage(getContext().getPackageName());
      // On API 31+ the PendingIntent must be mutable so the installer can add its status extras.
      // Using sessionId as the request code keeps one PendingIntent per session.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
      PendingIntent pending = PendingIntent.getBroadcast(getContext(), sessionId, statusIntent, flags);
      session.commit(pending.getIntentSender());
      committed = true;
      JSObject result = new JSObject();
      result.put("status", "committed");
      // "committed" only means the installer has the package; success or failure comes through
      // installStatus.
      call.resolve(result);
    } catch (Exception e) {
      // Frees the install slot on any failure before commit.
      installing.set(false);
      call.reject(e.getMessage() == null ? "No se pudo descargar la actualización." : e.getMessage(), e);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
      if (session != null) {
        if (!committed) {
          // Discards the partly written session so no leftover data remains.
          session.abandon();
        }
        session.close();
      }
    }
  }

  private static boolean isHttps(String value) {
    // Case-insensitive prefix check; null gives false.
    return value != null && value.toLowerCase(Locale.ROOT).startsWith("https://");
  }

  private static HttpURLConnection open(String url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // 15 s to connect, 30 s per read.
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(30_000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Cache-Control", "no-cache");
    return connection;
  }

  private static String readSmall(InputStream input) throws Exception {
    // Closes the input and reads it whole, failing as soon as more than 65536 bytes have
    // accumulated, then decodes it as UTF-8.
    try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
        if (out.size() > MAX_MANIFEST_BYTES) {
          throw new IllegalStateException("El manifiesto es demasiado grande.");
        }
      }
      return out.toString("UTF-8");
    }
  }

  private static String toHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      // Each byte becomes two lowercase hex digits, so -1 gives "ff" and 10 gives "0a". A 32-byte
      // SHA-256 becomes 64 characters.
      sb.append(String.format(Locale.ROOT, "%02x", b));
    }
    return sb.toString();
  }
}
