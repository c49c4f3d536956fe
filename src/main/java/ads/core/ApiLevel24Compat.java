/*
 * Decides whether an activity runs in multi-window mode; forApiLevel selects this class for levels
 * 24 and 25. Flag dx.B3 turns the check on. With dx.D3 set it asks Activity.isInMultiWindowMode.
 * Otherwise it compares the configuration's screen height and width, each passed through aj0.y,
 * with the display metrics, within a tolerance scaled by density and dx.z3.
 */
package ads.core;

import adclient.ClientFlags;
import adclient.ClientServices;
import adservices.AdServices;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.internal.ads.aj0;
import com.google.android.gms.internal.ads.dx;

@TargetApi(24)
public class ApiLevel24Compat extends ApiLevel21Compat {
  @Override
  public final boolean isInMultiWindow(Activity activity, Configuration configuration) {
    if (!(Boolean)ClientFlags.getStore().b(dx.B3)) {
      return false;
    }
    if ((Boolean)ClientFlags.getStore().b(dx.D3)) {
      return activity.isInMultiWindowMode();
    }
    ClientServices.getUtil();
    int heightSpec = aj0.y(activity, configuration.screenHeightDp);
    int widthSpec = aj0.y(activity, configuration.screenWidthDp);

    WindowManager windowManager = (WindowManager)activity.getApplicationContext().getSystemService("window");
    AdServices.getUtil();
    DisplayMetrics displayMetrics = com.google.android.gms.ads.internal.util.n0_2.O(windowManager);
    int heightFullScreen = displayMetrics.heightPixels;
    int widthFullScreen = displayMetrics.widthPixels;

    // The status bar height is added to the configuration height before comparing. When the
    // platform has no status_bar_height dimension, getIdentifier returns 0 and nothing is added.
    int statusBarDimensId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
    int statusBarHeightHeight = 0;
    if (statusBarDimensId > 0) {
      statusBarHeightHeight = activity.getResources().getDimensionPixelSize(statusBarDimensId);
    }
    // Tolerance is round(density + 0.5) times dx.z3. Example: density 2.0 gives round(2.5) = 3,
    // and with z3 = 2 the tolerance is 6 pixels.
    int densityPixelError = (int)Math.round(activity.getResources().getDisplayMetrics().density + 0.5) * (Integer)ClientFlags.getStore().b(dx.z3);
    // The activity counts as full screen, returning false, only when both height and width fall
    // within tolerance. A mismatch in either one yields true.
    if (isWithinTolerance(heightFullScreen, heightSpec + statusBarHeightHeight, densityPixelError)) {
      if (isWithinTolerance(widthFullScreen, widthSpec, densityPixelError)) {
        return false;
      }
    }
    // Outside the tolerance in either dimension means the app is not using the full screen.
    return true;
  }

  /**
   * Inclusive bound: a difference exactly equal to the tolerance still counts as within.
   */
  static boolean isWithinTolerance(int actualSize, int targetSize, int tolerance) {
    return Math.abs(actualSize - targetSize) <= tolerance;
  }
}
