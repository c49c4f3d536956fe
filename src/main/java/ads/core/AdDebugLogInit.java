/*
 * Starts an asynchronous update of ad debug-log enablement only when gj0.k(context) is true and
 * gj0.m() is false. It logs the update through hj0.f and passes the resulting future to wj0.a with
 * a label.
 */
package ads.core;

import android.content.Context;

import com.google.android.gms.internal.ads.gj0;
import com.google.android.gms.internal.ads.hj0;
import com.google.android.gms.internal.ads.wj0;
import com.google.android.gms.internal.ads.za3;

public final class AdDebugLogInit {
    public static void updateDebugLogEnablement(Context context) {
        if (gj0.k(context)) {
            if (!gj0.m()) {
                za3 future = new DebugLogUpdateTask(context).submit();
                hj0.f("Updating ad debug logging enablement.");
                wj0.a(future, "AdDebugLogUpdater.updateEnablement");
            }
        }
    }
}
