/*
 * A stateless click listener that ignores every click. Its private constructor leaves INSTANCE as
 * the only instance.
 */
package ads.core;

import android.content.DialogInterface;

/**
 * No-op implementation of DialogInterface.OnClickListener.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    private NoOpClickListener() {
    }

    @Override
    public final void onClick(DialogInterface unusedDialog, int unusedWhich) {
    }
}
