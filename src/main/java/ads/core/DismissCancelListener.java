package ads.core;

import android.content.DialogInterface;

/**
 * Cancel listener that forwards cancellation to the target's {@code r()}.
 */
public final class DismissCancelListener implements DialogInterface.OnCancelListener {
  /**
   * Cancelling, for example with back or an outside tap, calls r() on the same target as a click
   * does.
   */
  public final com.google.android.gms.ads.internal.util.m_2 target;

  public DismissCancelListener(com.google.android.gms.ads.internal.util.m_2 target) {
    this.target = target;
  }

  @Override
  public final void onCancel(DialogInterface unusedDialog) {
    target.r();
  }
}
