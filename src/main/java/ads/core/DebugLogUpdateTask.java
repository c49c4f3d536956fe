package ads.core;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.internal.ads.gj0;

/**
 * Switches the ads' debug logging on while the device's developer options are on, off otherwise.
 */
final class DebugLogUpdateTask extends BackgroundTask {
  private final Context context;

  DebugLogUpdateTask(Context context) {
    this.context = context;
  }

  @Override
  public void doWork() {
    // A missing setting reads as 0, so logging stays off unless developer options are on.
    gj0.setDebugLoggingEnabled(Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0);
  }
}
