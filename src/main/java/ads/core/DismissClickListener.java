package ads.core;

import android.content.DialogInterface;

/**
 * Click listener that forwards any click to the target's {@code r()}.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {
  /**
   * Any button click, whichever one, calls the target's r().
   */
  public final com.google.android.gms.ads.internal.util.m_2 target;

  public DismissClickListener(com.google.android.gms.ads.internal.util.m_2 target) {
    this.target = target;
  }

  @Override
  public final void onClick(DialogInterface unusedDialog, int unusedWhich) {
    target.r();
  }
}
