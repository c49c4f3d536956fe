/*
 * Writes verbose ad log lines to the Android log under the tag "Ads". Nothing is written unless
 * isVerboseLoggingEnabled holds, which needs both hj0.j(2) and the flag read from xy.a to be true.
 */
package ads.core;

import android.util.Log;

import com.google.android.gms.internal.ads.hj0;
import com.google.android.gms.internal.ads.xy;

import java.util.Iterator;

public final class AdLog extends hj0 {
  public static void logVerbose(String message) {
    if (isVerboseLoggingEnabled()) {
      // Messages over 4000 characters are split by hj0.a.d. The first chunk is logged as "Ads" and
      // each later chunk as "Ads-cont". A null or shorter message is passed whole to Log.v.
      if (message != null && message.length() > 4000) {
        boolean first = true;
        Iterator<String> chunks = ((Iterable<String>) hj0.a.d(message)).iterator();
        while (chunks.hasNext()) {
          String chunk = chunks.next();
          if (first) {
            Log.v("Ads", chunk);
          } else {
            Log.v("Ads-cont", chunk);
          }
          first = false;
        }
        return;
      }
      Log.v("Ads", message);
    }
  }

  public static void logVerboseWithThrowable(String message, Throwable throwable) {
    if (isVerboseLoggingEnabled()) {
      Log.v("Ads", message, throwable);
    }
  }

  public static boolean isVerboseLoggingEnabled() {
    return hj0.j(2) && (Boolean) xy.a.e();
  }

}
