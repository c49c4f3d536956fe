package ads.core;

import adservices.AdServices;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;

import com.google.android.gms.ads.internal.util.p0_2;
import com.google.android.gms.ads.internal.util.q0_2;
import com.google.android.gms.internal.ads.hj0;
import com.google.android.gms.internal.ads.lp0;
import com.google.android.gms.internal.ads.ls;
import com.google.android.gms.internal.ads.nq0;
import com.google.android.gms.internal.ads.sp0;

import java.io.InputStream;
import java.util.Map;

/**
 * Proxy for handling API calls only available on the latest units when run on older variants.
 */
public class ApiCompat {
  ApiCompat() {
  }

  /**
   * Returns a new instance of the compatibility proxy for {@code apiSdkInt}.
   * @param apiSdkInt integer API build version to associate with a new
   * ApiCompat instance.
   */
  public static ApiCompat forApiLevel(int apiSdkInt) {
    // Checks run from the highest level down, so each device gets the newest matching
    // implementation.
    if (apiSdkInt >= 30) {
      return new q0_2();
    }
    if (apiSdkInt >= 28) {
      return new p0_2();
    }
    if (apiSdkInt >= 26) {
      return new ApiLevel26Compat();
    }
    if (apiSdkInt >= 24) {
      return new ApiLevel24Compat();
    }
    if (apiSdkInt >= 21) {
      return new ApiLevel21Compat();
    }
    // Below level 21 the base defaults are used.
    return new ApiCompat();
  }

  /**
   * Does nothing by default, but 26+ is required to create new Notification Channels.
   * @param context for determining settings and creating Notification Channel resources.
   */
  public void createNotificationChannels(Context context) {
  }

  /**
   * Returns the device's current data connection state.
   * @param context for determining network state.
   * @param telephonyManager manager for retrieving most recent device data connection state.
   */
  public int getDataConnectionState(Context context, TelephonyManager telephonyManager) {
    // Base fallback value when the connection state cannot be queried on this level.
    return 1001;
  }

  /**
   * Returns the cookie manager for the provided {@code context}, or null if it is unavailable.
   * @param context used to initialize cookie syncing.
   */
  public CookieManager getCookieManager(Context context) {
    // Returns null when the utility check reports true, before any WebView classes are touched.
    AdServices.getUtil();
    if (com.google.android.gms.ads.internal.util.n0_2.b()) {
      return null;
    }
    try {
      // Older levels need CookieSyncManager initialised before CookieManager can be used.
      CookieSyncManager.createInstance(context);
      return CookieManager.getInstance();
    } catch (Throwable e) {
      hj0.e("Failed to obtain CookieManager.", e);
      AdServices.getReporter().t(e, "ApiLevelUtil.getCookieManager");
      return null;
    }
  }

  /**
   * Returns the theme ID used for dialogs.
   */
  public int getThemeResId() {
    // Base theme value; level 21 and above override it with the Material alert theme.
    return 1;
  }

  /**
   * Returns {@code true} if the device is operating in multi-window mode, {@code false} otherwise.
   * @param activity to determine multi-window mode of.
   * @param currentConfig object with information about the device's current configuration.
   */
  public boolean isInMultiWindow(Activity activity, Configuration currentConfig) {
    // Multi-window mode does not exist before level 24, so this is always false here.
    return false;
  }

  public void onActivityCreated(Activity activity) {
  }

  public WebResourceResponse createWebResourceResponse(String mimeType, String encoding, int statusCode,
                                                       String reasonPhrase, Map<String, String> responseHeaders,
                                                       InputStream data) {
    // The status code, reason phrase and headers are dropped because this constructor cannot take
    // them.
    return new WebResourceResponse(mimeType, encoding, data);
  }

  /**
   * Returns the current audio mode for the device; the default is the normal mode (0).
   * @param audioManager for determining device audio mode.
   */
  public int getAudioMode(AudioManager audioManager) {
    return 0;
  }

  public sp0 createAdapter(lp0 host, ls source, boolean enabled) {
    return new nq0(host, source, enabled);
  }

  public int getNetworkType2(Context context) {
    // Casts the "phone" system service directly; a null service would throw here.
    return ((TelephonyManager)context.getSystemService("phone")).getNetworkType();
  }


}
