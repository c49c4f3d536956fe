/*
 * Tracks the latest resumed activity through lifecycle callbacks; only resumes update it, and the
 * weak reference lets that activity be garbage collected.
 */
package billing

import android.app.Activity
import android.app.Application
import android.os.Bundle

import java.lang.ref.WeakReference

class ActivityProvider : Application.ActivityLifecycleCallbacks {
    private var resumedActivity: WeakReference<Activity>? = null
    val activity: Activity?
        get() = resumedActivity?.get()

    override fun onActivityResumed(activity: Activity) {
        // Nothing clears this on pause or destroy, so activity can return a paused one.
        resumedActivity = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
