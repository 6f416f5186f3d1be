/*
 * Asks a remote update endpoint whether a build newer than the installed version code exists and,
 * if so, shows a dialog linking to the APK. check reads the installed code on the caller's thread,
 * appends it to the query URL (which the update.api system property can override), fetches and
 * parses the JSON reply on a background thread, then posts showDialog to the main looper.
 */
package co.callador.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Checks the update API for a newer APK and offers a link to download/install. */
public final class UpdateChecker {
  private static final String API =
      "https://updates.example/api/app.php?action=check_update&app_id=YOUR_APP_ID&version_code=";
  /**
   * A single-thread executor makes concurrent check calls queue up instead of running in parallel.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private UpdateChecker() {}

  public static void check(Activity activity) {
    // No request is made for a missing or closing activity.
    if (activity == null || activity.isFinishing()) return;
    int installed = installedVersionCode(activity);
    IO.execute(() -> {
      try {
        HttpURLConnection conn = (HttpURLConnection)
            new URL(System.getProperty("update.api", API) + installed).openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(12000);
        conn.setRequestProperty("User-Agent", "freightapp/1.0");
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
          String line;
          while ((line = br.readLine()) != null) sb.append(line);
        } finally {
          conn.disconnect();
        }

        JSONObject j = new JSONObject(sb.toString());
        // Both ok and update_available must be true, and a missing key counts as false, so a reply
        // lacking either shows nothing.
        if (!j.optBoolean("ok", false) || !j.optBoolean("update_available", false)) return;

        boolean force = j.optBoolean("force", false);
        JSONObject cfg = j.optJSONObject("config");
        String url = cfg != null ? cfg.optString("apk_url", "") : "";
        String name = cfg != null ? cfg.optString("latest_version_name", "") : "";
        String msg = cfg != null ? cfg.optString("message", "") : "";
        // Without an APK link there is nothing to offer, so no dialog appears.
        if (url.isEmpty()) return;

        // A non-empty server message replaces the built-in text, which embeds the version name.
        String text = (msg != null && !msg.isEmpty())
            ? msg
            : "نسخه جدید freightapp (" + name + ") آماده است.";
        // Dialogs must be built on the UI thread, hence the post to MAIN.
        MAIN.post(() -> showDialog(activity, text, url, force, name));
      } catch (Exception ignored) {
      }
    });
  }

  private static int installedVersionCode(Activity a) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // getLongVersionCode exists from API 28; the int cast keeps only the low 32 bits.
        return (int) a.getPackageManager().getPackageInfo(a.getPackageName(), 0).getLongVersionCode();
      }
      return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // Falls back to a fixed code of 4 when the package lookup fails.
      return 4;
    }
  }

  private static void showDialog(Activity activity, String msg, String url, boolean force, String ver) {
    // The activity may have closed while the request was running.
    if (activity.isFinishing()) return;
    AlertDialog.Builder b = new AlertDialog.Builder(activity);
    b.setTitle("آپدیت freightapp" + (ver.isEmpty() ? "" : " " + ver));
    b.setMessage(msg);
    // A forced update cannot be dismissed with back or an outside touch, and it gets no negative
    // button.
    b.setCancelable(!force);
    b.setPositiveButton("دانلود و نصب", (d, w) -> {
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (Exception ignored) {
      }
    });
    if (!force) {
      b.setNegativeButton("بعداً", null);
    } else {
      // A forced update closes the activity when the dialog is dismissed
      b.setOnDismissListener(d -> activity.finish());
    }
    // show may throw if the activity window is no longer valid; the exception is ignored.
    try {
      b.show();
    } catch (Exception ignored) {
    }
  }
}
