/*
 * Passes itself to UpdateChecker.check in onCreate, after the base Activity setup, so a check runs
 * on every creation.
 */
package co.callador.app;

import android.app.Activity;
import android.os.Bundle;

/** Checks for an update when the app opens. */
public final class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UpdateChecker.check(this);
  }
}
