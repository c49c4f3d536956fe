/*
 * A u03 handler that reports failures. A Throwable from a(message) is passed, with the reporter's
 * c(), to n0_2.i and then rethrown. An Exception from handleMessage is reported with a label and
 * swallowed, while Errors still propagate.
 */
package ads.core;

import adservices.AdServices;

import android.os.Looper;
import android.os.Message;

import com.google.android.gms.internal.ads.u03;

/**
 * Handler that reports exceptions thrown while dispatching or handling messages.
 */
public final class AdMobHandler extends u03 {
  public AdMobHandler(Looper looper) {
    super(looper);
  }

  @Override
  protected final void a(Message message) {
    try {
      super.a(message);
    } catch (Throwable e) {
      AdServices.getUtil();
      com.google.android.gms.ads.internal.util.n0_2.i(AdServices.getReporter().c(), e);
      // Rethrowing after the report keeps the failure visible to the caller.
      throw e;
    }
  }

  @Override
  public final void handleMessage(Message msg) {
    try {
      super.handleMessage(msg);
    } catch (Exception e) {
      AdServices.getReporter().t(e, "AdMobHandler.handleMessage");
    }
  }
}
