package fi.jalriria.localdating

import android.os.Looper
import android.view.MotionEvent
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.android.gms.measurement.AppMeasurementService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.server.DatingServer
import java.util.concurrent.Callable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * What the tests share: the server stand-in on loopback, WorkManager and the background work on
 * threads of their own that settle() waits for, and a user signed in to the sign-in stand-in.
 */
object TestHost {
    /**
     * One thread with an unbounded queue each, so tasks run in submission order and settle() can
     * read the queue to see pending work.
     */
    private fun singleThread() = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
    private val background = singleThread()
    private val workThread = singleThread()
    // WorkManager's own tasks: run inline, they would hold its queue's lock while waiting for the main thread
    private val taskThread = singleThread()
    // Room's queries behind its LiveData, and the other Architecture Components' background work
    private val roomThread = singleThread()

    /** Runs the block off the main thread, as workers and database calls must, and waits for it. */
    fun <T> bg(block: () -> T): T = background.submit(Callable(block)).get()

    val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

    /** What escaped a thread since start(): on a device, a crash. */
    val uncaught: MutableList<Throwable> = java.util.Collections.synchronizedList(mutableListOf())

    fun start(signedIn: Boolean = true): DatingServer {
        // Cleared on every start so the list holds only this test's failures; the handler is
        // process-wide.
        uncaught.clear()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        val server = DatingServer().start()
        // Each test's server has its own base URL, so the property is set again on every start.
        System.setProperty("apiBaseUrl", server.baseUrl)
        // The app's own background work shares WorkManager's executor thread, so settle() drains
        // it too.
        unnamed.backgroundExecutor = workThread
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = roomThread.execute(runnable)
            // Posts go through the main looper, so they run when idle() runs it, not inline.
            override fun postToMainThread(runnable: Runnable) { android.os.Handler(Looper.getMainLooper()).post(runnable) }
            override fun isMainThread() = Looper.getMainLooper().isCurrentThread
        })
        // a device grants these at install; Robolectric grants nothing by itself
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        // nor does it bind services: Analytics' in-app measurement service gets its binder
        val measurement = android.content.Intent("com.google.android.gms.measurement.START").setClass(app, AppMeasurementService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(measurement, measurement.component,
            org.robolectric.Robolectric.buildService(AppMeasurementService::class.java).create().get().onBind(measurement))
        val connectivity = app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        // Without validated internet on the active network, work with a network constraint would
        // stay enqueued.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
        // WorkManager schedules only in the process whose name matches; the package name is used
        // when none is reported.
        val config = Configuration.Builder().setDefaultProcessName(android.app.Application.getProcessName() ?: app.packageName).setExecutor(workThread).setTaskExecutor(taskThread).build()
        // The same task executor instance goes to the trackers and to WorkManagerImpl, so both
        // report on taskThread.
        val taskExecutor = WorkManagerTaskExecutor(taskThread)
        // constraint trackers are shared: they must report to this WorkManager, on this thread
        Trackers.setInstance(Trackers::class.java.getDeclaredConstructor(android.content.Context::class.java, androidx.work.impl.utils.taskexecutor.TaskExecutor::class.java)
            .apply { isAccessible = true }.newInstance(app, taskExecutor))
        // Installed as the delegate, so WorkManager.getInstance(app) returns this instance with
        // the test's threads.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, taskExecutor, true))
        // FileProvider keeps its roots across tests, but each test has its own folders
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Signed out first, so a user from an earlier test does not carry over.
        FirebaseAuth.getInstance().signOut()
        if (signedIn) FirebaseAuth.getInstance().signIn(FirebaseUser("tester", "tester@example.com", "Tester"))
        return server
    }

    /** Registers the signed-in user as a woman of 30 looking for men, located in Helsinki. */
    fun register(located: Boolean = true) {
        with(app.userDetails) {
            putString("name", "Tester")
            // 30L keeps the product a Long: 30 × 365 × 24 × 3,600,000 = 946,080,000,000 would
            // overflow an Int. Leap days are ignored.
            putDate("birth_date", java.util.Date(System.currentTimeMillis() - 30L * 365 * 24 * 3600_000))
            putBoolean("is_man", false)
            putBoolean("interested_in_man", true)
            putInt("age_range_min", 18)
            putInt("age_range_max", 60)
            putFloat("distance_max", 50f)
            putString("email", "tester@example.com")
        }
        // Settled before the location is set, so the two workers run one after the other.
        RegisterWorker.enqueue()
        settle()
        if (located) {
            app.userDetails.putFloat("lat", 60.17f)
            app.userDetails.putFloat("lng", 24.94f)
            UpdateLocationWorker.enqueueWork()
            settle()
        }
    }

    /** A registered, located user, past the tutorial unless asked for, with MainActivity started. */
    fun launch(tutorial: Boolean = false): MainActivity {
        // Every guide step marked seen, so the tutorial does not start.
        if (!tutorial) MainActivity.GuideStep.values().forEach { app.markGuideSeen(it) }
        register()
        return org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
    }

    /** The screen MainActivity shows. */
    fun screen(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    /** A finger on the screen where the view shows, through whatever lies above it: a tap, or with dx/dy a drag from there. */
    fun touch(activity: android.app.Activity, view: android.view.View, dx: Float = 0f, dy: Float = 0f) {
        // Scrolled into sight first, or the centre could fall outside the window and the touch
        // would miss.
        view.requestRectangleOnScreen(android.graphics.Rect(0, 0, view.width, view.height), true)
        idle()
        // Window coordinates, because the events go to the decor view.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        // DOWN at the centre, one MOVE to the full offset when dragging, then UP at the end point.
        // A tap is DOWN and UP on the same spot.
        val moves = listOf(MotionEvent.ACTION_DOWN to 0f) + (if (dx != 0f || dy != 0f) listOf(MotionEvent.ACTION_MOVE to 1f) else emptyList()) + (MotionEvent.ACTION_UP to 1f)
        for ((action, part) in moves) {
            // Sent to the decor view rather than the target, so anything drawn above the view gets
            // the events first.
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + dx * part, y + dy * part, 0))
        }
        settle()
    }

    /** The first text field in a view's tree, such as a dialog's. */
    fun findInput(root: android.view.View): android.widget.EditText? =
        if (root is android.widget.EditText) root else (root as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findInput(group.getChildAt(it)) } }

    /** Taps a view of the screen shown. */
    fun tap(activity: MainActivity, id: Int) {
        // performClick bypasses touch dispatch, so unlike touch() an overlay does not stop it.
        screen(activity).view!!.findViewById<android.view.View>(id).performClick()
        settle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The first value a LiveData gives, observed on the main thread. */
    fun <T> value(live: androidx.lifecycle.LiveData<T>): T {
        var value: T? = null
        // The observer is never removed and keeps the LiveData active after this returns.
        live.observeForever { value = it }
        // At most 100 rounds of 20 ms, about two seconds. A value still null at the end fails at
        // the !! below.
        repeat(100) {
            if (value != null) return value!!
            idle()
            Thread.sleep(20)
        }
        return value!!
    }

    /** Lets the main thread, the work threads and Room's thread run until, three times in a row, none has anything left to do. */
    fun settle() {
        // Three quiet rounds in a row, because a task on one thread can post to another after its
        // check. The 500-round cap keeps a self-rescheduling job from hanging the test.
        var quiet = 0
        var rounds = 0
        while (quiet < 3 && rounds++ < 500) {
            idle()
            // An empty task queued behind the others returns only once all earlier tasks have run.
            workThread.submit {}.get()
            taskThread.submit {}.get()
            roomThread.submit {}.get()
            // Checked after the waits: a queue refilled meanwhile, or a non-idle looper, resets
            // the count.
            val busy = !shadowOf(Looper.getMainLooper()).isIdle || listOf(workThread, taskThread, roomThread).any { it.queue.isNotEmpty() }
            quiet = if (busy) 0 else quiet + 1
        }
    }
}
