package ads.core;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Click listener for a dialog with a list of options, updating an atomic integer with the index of
 * a selected item.
 */
public final class SelectedIndexListener implements DialogInterface.OnClickListener {
  /**
   * Holds the last clicked index; the caller owns it and reads it after the dialog closes.
   */
  public final AtomicInteger selectedIndex;

  public SelectedIndexListener(AtomicInteger selectedIndex) {
    this.selectedIndex = selectedIndex;
  }

  @Override
  public final void onClick(DialogInterface unusedDialog, int selected) {
    // Each click overwrites the value, so only the latest selection is kept.
    this.selectedIndex.set(selected);
  }
}
