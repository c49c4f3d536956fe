package profile.prefs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * One page of the profile wizard: it inflates its layout, saves into UserDetails and reports when
 * the user completes it.
 */
abstract class BaseScreen {
    /**
     * Null until createView runs.
     */
    var rootView: View? = null
        private set

    private var listener: OnCompleteListener? = null

    abstract fun getLayoutId(): Int

    /** Whether the stored details already answer this page. */
    open val isCompleted: Boolean
        get() = false

    /** Pages with text input show the keyboard. */
    open val isSkippable: Boolean
        get() = false

    /** The view carries this page as its tag, so the pager can match the two. */
    open fun createView(container: ViewGroup): View =
        LayoutInflater.from(container.context).inflate(getLayoutId(), container, false).also {
            it.tag = this
            rootView = it
        }

    fun setListener(listener: OnCompleteListener) {
        this.listener = listener
    }

    /**
     * By default a page has no changes, so saveIfChanged saves nothing.
     */
    open fun hasChanges(): Boolean = false

    /** Saves what the page shows; true when there was a change. */
    open fun saveIfChanged(): Boolean = hasChanges()

    open fun complete() {
        // Without a listener, completing does nothing.
        listener?.onComplete()
    }

    open fun onShow() {}

    open fun onReset() {}
}
