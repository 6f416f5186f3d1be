/*
 * Robolectric tests that launch MainActivity against a local update server and inspect the dialog
 * it shows. startServer loads the UpdateServer class by reflection once before any test runs.
 * start can override the installed versionCode, then launches the activity and polls until a
 * dialog shows or about three seconds pass. download presses the positive button and checks the
 * view intent that follows. One test rewrites the update.api system property to make the check
 * fail, and restores it in finally so later tests see the original value.
 */
package co.callador.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Read once when the class loads, so the finally block below can always put back the original
   * endpoint.
   */
  static final String API = System.getProperty("update.api");
  Activity activity;

  @BeforeClass
  public static void startServer() throws Exception {
    // The cast makes null the single String[] argument rather than the varargs array itself;
    // @BeforeClass keeps the server on its fixed port from being started more than once.
    Class.forName("UpdateServer").getMethod("main", String[].class).invoke(null, (Object) null);
  }

  /** Starts the app (versionCode 0: as the manifest installs it); returns its dialog. */
  AlertDialog start(int versionCode) throws Exception {
    // Zero keeps the manifest's versionCode; a positive value overwrites the installed package
    // info before the activity is created.
    if (versionCode > 0) {
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
          .getInternalMutablePackageInfo("co.callador.app").versionCode = versionCode;
    }
    activity = Robolectric.setupActivity(MainActivity.class);
    // Up to 30 rounds of 100 ms, about three seconds, each running queued main-looper tasks so a
    // posted dialog can show; the method returns null if none ever appears.
    for (int i = 0; i < 30 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  void download(AlertDialog dialog) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // If no activity was started this is null, and the getAction call below throws.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://updates.example/app-1.1.apk", intent.getDataString());
  }

  @Test
  public void offersOptionalUpdate() throws Exception {
    AlertDialog dialog = start(0);
    assertEquals("آپدیت freightapp 1.1", shadowOf(dialog).getTitle());
    assertEquals("رفع اشکال و بهبود سرعت", shadowOf(dialog).getMessage());
    assertTrue(shadowOf(dialog).isCancelable());
    assertEquals("بعداً", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    download(dialog);
    // An optional update leaves the activity running after the download click, unlike the forced
    // case below.
    assertFalse(activity.isFinishing());
  }

  @Test
  public void forcedUpdateClosesApp() throws Exception {
    AlertDialog dialog = start(4);
    assertFalse(shadowOf(dialog).isCancelable());
    assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    download(dialog);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void noDialogWhenCurrentOrCheckFails() throws Exception {
    // Version 11 must count as current, so start should give back null.
    assertNull(start(11));
    try {
      // With any action other than check_update the server answers ok false, and that failed check
      // must also show no dialog.
      System.setProperty("update.api", API.replace("check_update", "other"));
      assertNull(start(0));
    } finally {
      System.setProperty("update.api", API);
    }
  }
}
