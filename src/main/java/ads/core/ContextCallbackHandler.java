package ads.core;

import adservices.AdServices;

import android.content.Context;

import com.google.android.gms.internal.ads.zi0;

/**
 * Simple callback handler implementation to pass to listeners which only need to forward to {@link
 * com.google.android.gms.ads.internal.util.n0_2}.
 */
public final class ContextCallbackHandler implements zi0 {
  /**
   * Forwards the message together with the stored context and tag.
   */
  public final Context context;
  public final String tag;

  public ContextCallbackHandler(Context context, String tag) {
    this.context = context;
    this.tag = tag;
  }

  @Override
  public final boolean zza(String message) {
    AdServices.getUtil();
    com.google.android.gms.ads.internal.util.n0_2.h(context, tag, message);
    // Always reports the message as handled.
    return true;
  }

}
