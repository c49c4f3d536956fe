/*
 * Runs a multi-page profile setup wizard on a pager that cannot be swiped. onCreateView builds the
 * list of BaseScreen pages over the shared userDetails store. WizardAdapter shows those pages and
 * calls onShow and onReset as each page is entered and left. Each page signals completion through
 * the adapter's finishedListener, which advances the pager or calls onWizardFinished after the
 * last page. Going back runs through goToPreviousPage, which saves the current page's changes
 * first; both the back button and isSelected use it.
 */
package fi.jalriria.localdating

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import app.ui.isMetric
import app.ui.logEvent

import solnezo.Selectable

import com.google.firebase.auth.FirebaseAuth

import fi.jalriria.localdating.pages.PhotoPage

import fi.jalriria.localdating.R.string as AppStrings
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout

import profile.prefs.AgeRangePreference
import profile.prefs.BaseScreen
import profile.prefs.BirthDatePage
import profile.prefs.DescriptionPage
import profile.prefs.EmailPreference
import profile.prefs.GenderPreference
import profile.prefs.KeyActionListener
import profile.prefs.OnCompleteListener
import profile.prefs.PhotoPickerCallbacks
import profile.prefs.SliderPreference
import profile.prefs.TermsPage
import profile.prefs.TextInputScreen

import java.util.Locale

abstract class UserDetailsFragment : ImagePickerFragment(), Selectable {

    /**
     * Called when the last page completes; subclasses decide what follows.
     */
    abstract fun onWizardFinished()
    /**
     * Page to open when there is no saved state; null opens the first page not yet completed.
     */
    abstract val startPage: Int?

    companion object {
        // Passed to launchImageChooser and checked in onImageSelected, so image results with other
        // request codes are ignored.
        private const val REQUEST_CODE_SELECT_PROFILE_IMAGE = 7391
    }

    /**
     * Returns false and changes nothing when the view is gone or the pager is already on page 0.
     * Otherwise it saves the visible page if it has changes and steps back one page.
     */
    private fun goToPreviousPage(): Boolean {

        rootView?.let { rootView ->
            val pager = rootView.findViewById<DeactivatedViewPager>(Id.wizardPager)
            if (pager != null && pager.currentItem > 0) {
                pages?.getOrNull(pager.currentItem)?.let {
                    if (it.hasChanges()) {
                        it.saveIfChanged()
                    }
                }
                pager.currentItem = pager.currentItem - 1
                return true
            }
        }
        return false
    }

    /**
     * Reading this property has a side effect: it moves the wizard back one page and reports
     * whether it did, giving false on the first page.
     */
    override val isSelected: Boolean get() {
        return goToPreviousPage()
    }

    /**
     * Hands the chosen image to pages, then reattaches the adapter and puts back the pager
     * position so the page views are rebuilt with the new image.
     */
    override fun onImageSelected(uri: Uri?, requestCode: Int) {
        if (requestCode == REQUEST_CODE_SELECT_PROFILE_IMAGE) {
            val userDetails = (context?.applicationContext as MainApplication).userDetails
            AppLog.logDebug(
                "LocalDating",
                "onImagePicked imagePath / imageUri $uri ${adapter != null}"
            )

            // todo this works only for PhotoPage ... badly :)
            pages?.forEach {
                if (it is KeyActionListener) {
                    // currentPage here is the fragment field set by onAddPhotoRequested, not the
                    // local declared below. A null uri returns from the whole method, before the
                    // adapter is reattached.
                    it.onKeyPressed(currentPage, uri?.toString() ?: return)
                }
            }

            val pager = rootView?.findViewById<DeactivatedViewPager>(Id.wizardPager)
            val currentPage = pager?.currentItem ?: 0
            // Setting the adapter again makes the pager rebuild its page views; the index read
            // just above is reapplied afterwards.
            pager?.adapter = adapter
            pager?.currentItem = currentPage
        }
    }

    // todo read these in viewModel / onSaveInstantState, like
    var currentPage = -1
    /**
     * Set in onCreateView; until then the page navigation does nothing, and saving state stores
     * page 0.
     */
    private var rootView: View? = null
    /**
     * Built in onCreateView and shared with the adapter; null before the first view is created.
     */
    var pages: List<BaseScreen>? = null
        private set
    private var adapter: WizardAdapter? = null

    /**
     * Stores the pager index under "current_page", which onCreateView reads back before falling
     * back to startPage.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val pager = rootView?.findViewById<DeactivatedViewPager>(Id.wizardPager)
        outState.putInt("current_page", pager?.currentItem ?: 0)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        AppLog.logDebug("LocalDating", "creating userDetailsFragment")

        val view = LayoutInflater.from(requireContext()).inflate(Layout.fragmentUserDetails, container, false)
        rootView = view

        val pager = view.findViewById<DeactivatedViewPager>(Id.wizardPager)

        val app = context?.applicationContext as MainApplication
        val userDetails = app.userDetails
        val firebaseUser = FirebaseAuth.getInstance().currentUser

        // Seeds the photo candidates only once. It uses the first non-null of the local image, the
        // stored profile image and the signed-in user's photo URL, or an empty list when none
        // exists.
        if (!userDetails.hasKey("profile_images_candidates")) {
            val imageUrl = userDetails.getString("local_profile_image") ?:
                    userDetails.getString("profile_image") ?:
                    firebaseUser?.photoUrl?.toString()
            val imageCandidates = if (imageUrl != null) listOf(PhotoPage.PhotoCandidate(imageUrl)) else listOf()
            userDetails.putCandidateList("profile_images_candidates", imageCandidates)
        }

        // In test mode the distance slider page is also left out below, so this forced value is
        // never edited in the wizard.
        if (app.isTestMode()) {
            // force 200 km as initial distance
            userDetails.putFloat("distance_max", 200f)
        }

        // The list order is the wizard order. listOfNotNull drops the slider in test mode, so the
        // list has 10 pages normally and 9 in test mode.
        pages =
                listOfNotNull(
                        TermsPage(userDetails, "terms", "accept_terms"),
                        TextInputScreen(userDetails, "name", firebaseUser?.displayName ?: ""),
                        BirthDatePage(userDetails, "birth_date", childFragmentManager),
                        EmailPreference(userDetails, firebaseUser?.email ?: ""),
                        PhotoPage(
                            userDetails,
                            "profile_images_candidates",
                                object : PhotoPickerCallbacks {
                                    // Gives false when the fragment has no activity.
                                    override fun requestStoragePermissionIfNeeded(): Boolean {
                                        return (activity as MainActivity?)?.requestStoragePermissionIfNeeded() ?: false
                                    }

                                    // Records the page value so onImageSelected can pass it along
                                    // with the chosen image.
                                    override fun onAddPhotoRequested(page: Int) {
                                        currentPage = page
                                        launchImageChooser(REQUEST_CODE_SELECT_PROFILE_IMAGE)
                                    }
                                }),
                        DescriptionPage(userDetails, "description"),
                        GenderPreference(userDetails, AppStrings.isManTitle, "is_man"),
                        AgeRangePreference(
                            userDetails,
                                AppStrings.ageRangeTitle,
                                18,
                                60,
                                8,
                                30,
                                "age_range_min",
                                "age_range_max",
                                true
                        ),
                        GenderPreference(userDetails, AppStrings.interestedInManTitle, "interested_in_man"),
                        if (app.isTestMode())
                            null
                        else SliderPreference(
                                userDetails, "distance_max", if (Locale.getDefault().isMetric()) 12 else 7,
                                if (Locale.getDefault().isMetric()) 500 else 300,
                                if (Locale.getDefault().isMetric()) 200 else 100,
                                 if (Locale.getDefault().isMetric()) AppStrings.distanceMaxNonUs else AppStrings.distanceMaxUs)
                )

        // Throws if the fragment is not attached to an activity.
        val activity: Activity = activity!!
        adapter = WizardAdapter(activity, pages!!)
        // Lets the adapter call onReset and onShow on the current page when the fragment pauses
        // and resumes; it is tied to this view, so it ends with it.
        viewLifecycleOwner.lifecycle.addObserver(adapter!!)

        // Pages report completion here through the adapter's forwardListener. With 10 pages,
        // completing index 8 shows index 9, and completing index 9 calls onWizardFinished.
        adapter!!.finishedListener = object : OnCompleteListener {
                    override fun onComplete() {
                        if (pager.currentItem < adapter!!.count - 1) {
                            pager.currentItem = pager.currentItem + 1
                        } else {
                            AppLog.logDebug("LocalDating", "last item")
                            onWizardFinished()
                        }
                    }
                }
        pager.adapter = adapter
        // With swiping off, pages change only through completion, the back button or isSelected.
        pager.pagingEnabled = false
        val handler = Handler(Looper.getMainLooper())
        
        val progress = view.findViewById<View>(Id.progress)
        val backButton = view.findViewById<ImageView>(Id.backButton)

        val listener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // The progress weight is position / (pages - 1). With 10 pages, index 3 gives about
            // 0.33 and index 9 gives 1.0. The back button is hidden on the first page.
            override fun onPageSelected(position: Int) {
                AppLog.logDebug("LocalDating", "onPageSelected $position")
                context?.let {
                    logEvent(it, "wizard_page_$position")
                }
                    val layout = progress.layoutParams
                    if (layout is LinearLayout.LayoutParams) {
                        layout.weight = position.toFloat() / (pages!!.size - 1)
                    }
                    progress.layoutParams = layout
                    backButton.visibility = if (position > 0) View.VISIBLE else View.GONE
                }
            }

        pager.addOnPageChangeListener(listener)

        backButton.setOnClickListener { goToPreviousPage() }

        val startPage = this.startPage

        // restore current page
        val initialPage = if (savedInstanceState != null && savedInstanceState.containsKey("current_page"))
            savedInstanceState.getInt("current_page")
        else startPage ?: pages!!.indexOfFirst { !it.isCompleted }
        // A saved index wins, then startPage, then the first page not completed. minOf caps the
        // result at the last page, so index 9 saved with 10 pages restores as 8 when test mode
        // leaves 9 pages.
        val selectedPage = minOf(initialPage, pages!!.size - 1)
        pager.currentItem = selectedPage
        // Called directly so the progress bar and back button match the first page even when
        // setting currentItem fires no change, as with index 0 on a fresh pager.
        listener.onPageSelected(selectedPage)

        return view
    }

    /**
     * Serves the shared BaseScreen objects themselves as pager items and tracks which one is
     * primary. It calls onShow when a page is entered and onReset when it is left, both on page
     * changes and on the view's pause and resume.
     */
    internal class WizardAdapter constructor(
        val activity: Activity,
        pageTypes: List<BaseScreen>
    ) :
            PagerAdapter(), LifecycleObserver {
        /**
         * Uses the looper of the thread that builds the adapter, which is the main thread in
         * onCreateView; it runs the delayed keyboard update.
         */
        private val handler = Handler()

        /**
         * Every page gets this same listener. It reads finishedListener only when called, so a
         * listener assigned after pages are instantiated still receives completions.
         */
        private val forwardListener = object : OnCompleteListener {
            override fun onComplete() {
                finishedListener?.onComplete()
            }
        }

        private val pages: List<BaseScreen> = pageTypes
        var finishedListener: OnCompleteListener? = null
        /**
         * Stays -1 until the pager first sets a primary item, so before that getCurrentPage
         * returns null and pause and resume leave pages alone.
         */
        private var currentIndex = -1

        /**
         * Resets the visible page and hides the soft keyboard when the fragment's view pauses; the
         * keyboard is not hidden when no view has focus.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun pause() {
            // we can use the lifecycle event to do our stuff
            getCurrentPage()?.onReset()

            AppLog.logDebug("LocalDating", "hiding " + currentIndex + " th page!")
            val focusView = activity.currentFocus
            val binder = focusView?.windowToken
            if (binder != null) {
                AppLog.logDebug("LocalDating", "there's binder - hiding keyboard")
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(binder, 0)
            } else {
                AppLog.logDebug("LocalDating", "there's no focus? - not hiding keyboard")
            }
        }

        /**
         * Shows the visible page again when the view resumes, pairing with the onReset in pause.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun resume() {
            // we can use the lifecycle event to do our stuff
            getCurrentPage()?.onShow()
            AppLog.logDebug("LocalDating", "showing " + currentIndex + " th page!")
        }

        /**
         * Removes the page's rootView from the pager, undoing the addView in instantiateItem.
         */
        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            collection.removeView((view as BaseScreen).rootView)
        }

        override fun getCount(): Int {
            return pages.size
        }

        /**
         * Returns the page itself as the item key, so isViewFromObject matches a view only if its
         * tag is that page. The listener is set again each time a page is recreated.
         */
        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val page = pages[position]
            collection.addView(page.createView(collection))
            page.setListener(this.forwardListener)
            return page
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view.tag == `object`
        }

        /**
         * True while a keyboard update is scheduled; repeat calls then reschedule that update
         * instead of adding a second one.
         */
        var postponed = false

        /**
         * The pager can call this several times for one change. onReset and onShow run only when
         * the position differs, and the keyboard update is debounced by 250 ms, with each repeat
         * call pushing it back.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            // Read before currentIndex changes, so onReset goes to the page being left.
            val currentPage = getCurrentPage()
            // leave current page, only when another one is shown
            if (position != currentIndex) currentPage?.onReset()
            // this gets called twice.. let's just throttle with handler and hope (with hack flag) that keyboard will be shown later XXX XXX XXX
            if (postponed) {
                // For example, moving from index 2 to 3 schedules the update at 250 ms. A repeat
                // call for 3 at 100 ms cancels it and reschedules, so the update runs 350 ms after
                // the first call.
                handler.removeCallbacks(postponedUpdate)
                handler.postDelayed(postponedUpdate, 250)
            } else if (position != currentIndex) {
                postponed = true
                handler.postDelayed(postponedUpdate, 250)
            }
            if (position != currentIndex) {
                // enter next page
                AppLog.logDebug("LocalDating", "userDetails showing " + pages[position]::class.java)
                pages[position].onShow()
            } else {
                AppLog.logDebug("LocalDating", "userDetails already showing " + currentPage?.javaClass)
            }
            currentIndex = position
            super.setPrimaryItem(container, position, `object`)
        }

        private fun getCurrentPage(): BaseScreen? {
            return pages.getOrNull(currentIndex)
        }

        /**
         * Runs once the page has settled. Pages marked isSkippable get the keyboard shown for the
         * focused view, and other pages get it hidden; when no view has focus, neither happens.
         */
        private val postponedUpdate = Runnable {
            postponed = false

            val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            val showKeyboard = getCurrentPage()?.isSkippable ?: false

            // todo maybe also required when # pages changes ... ?
            AppLog.logDebug("LocalDating", "userDetails postponedUpdate")
            if (showKeyboard) {
                AppLog.logDebug("LocalDating", "userDetails showing keyboard due to page change")
                val focusView = activity.currentFocus
                if (focusView != null) {
                    keyboard?.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT)
                }
            } else if (!showKeyboard) {
                AppLog.logDebug("LocalDating", "userDetails hiding keyboard due to page change")
                val binder = activity.currentFocus?.windowToken
                if (binder != null) {
                    AppLog.logDebug("LocalDating", "userDetails there's binder - hiding keyboard")
                    keyboard?.hideSoftInputFromWindow(binder, 0)
                } else {
                    AppLog.logDebug("LocalDating", "userDetails there's no binder - unable to hide  keyboard")
                }
            }
        }
    }
}
