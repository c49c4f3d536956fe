/*
 * Shows a page of profile photo candidates in a horizontal, snapping list, and checks each loaded
 * photo for faces. Candidates live as a JSON list under "profile_images_candidates" in the
 * application's user details; PhotoAdapter parses it lazily and writes it back after every change.
 * Picking is done through photoRequester.pickPhoto(index), and the result comes back through
 * onKeyPressed with that index, which either replaces that candidate or appends a new one. Each
 * row loads its bitmap with Glide into a PhotoTarget, runs face detection when the candidate's
 * validity is unknown, and only then shows the delete and rotate buttons.
 */
package fi.jalriria.localdating.pages

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.Keep
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.ViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.UserDetails
import fi.jalriria.localdating.R.drawable as Drawables
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout
import profile.prefs.BaseScreen
import profile.prefs.KeyActionListener
import profile.prefs.PhotoPickerCallbacks
import profile.prefs.RangeListener
import screens.SnapPositions
import app.ui.FaceDetectTask
import com.bumptech.glide.Glide
import app.ui.rotateBitmapToUri
import app.ui.logEvent

/**
 * A page screen for photo selection: imageKey is checked for completion and logged, and
 * photoRequester both starts picks and learns whether rotation is allowed.
 */
class PhotoPage(
    private val userDetails: UserDetails,
    private val imageKey: String,
    val photoRequester: PhotoPickerCallbacks
) : BaseScreen(), KeyActionListener {

    override fun getLayoutId(): Int =
        Layout.photoPage

    /**
     * Ensures the automatic first pick in onShow fires at most once per page instance.
     */
    private var needsInitialRequest = true

    /**
     * Returns null before the view exists or when the list has no adapter; callers treat that as
     * zero candidates.
     */
    private fun getCandidates() =
        rootView?.findViewById<RecyclerView>(Id.photoList)?.adapter?.let { it as PhotoAdapter }?.candidates

    /**
     * The last item is the empty add slot, so this can scroll onto it. With 2 candidates itemCount
     * is 3: from position 1 it moves to 2, and from 2 it stays.
     */
    private fun scrollNext(
        snapHelper: PagerSnapHelper,
        list: ScrollListenableRecyclerView,
        photoAdapter: PhotoAdapter,
        view: View
    ) {
        val position = SnapPositions.findSnapPosition(snapHelper, list)
        if (position < photoAdapter.itemCount - 1) {
            list.smoothScrollToPosition(position + 1)
        }
    }

    /**
     * Moves one page back from the currently snapped item, stopping at the first.
     */
    private fun scrollPrevious(snapHelper: PagerSnapHelper, list: ScrollListenableRecyclerView, view: View) {
        val position = SnapPositions.findSnapPosition(snapHelper, list)
        if (position > 0) {
            list.smoothScrollToPosition(position - 1)
        }
    }

    /**
     * Acts as "done" once the page is complete, and otherwise as "add photo". It refuses to add
     * while any candidate is still being loaded or checked.
     */
    private fun onAddPhotoClicked(root: View, view: View) {
        if (isCompleted) {
            complete()
        } else {
            // valid == null marks a candidate whose face check has not finished yet.
            val newCount = getCandidates()?.count { it.valid == null } ?: 0
            if (newCount > 0) {
                Toast.makeText(
                    root.context,
                    "Photos are still loading.. Please wait..",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                // The candidate count is requested here, so onKeyPressed appends the pick.
                photoRequester.pickPhoto(getCandidates()?.size ?: 0)
            }
        }
    }

    @Keep
    data class PhotoCandidate(
        @SerializedName("image")
        var image: String? = null,
        @SerializedName("valid")
        var valid: Boolean? = null
    )

    /**
     * Backs the horizontal list with the candidate list plus one trailing empty slot. Holders
     * report edits back through PhotoChangeListener so that the list is saved.
     */
    class PhotoAdapter(
        val context: Context,
        private val photoRequester: PhotoPickerCallbacks
    ) :
        RecyclerView.Adapter<PhotoViewHolder>() {

        /**
         * Parsed once per adapter from the application's user details, with "[]" when nothing is
         * stored. Later edits change this list in memory until saveCandidates writes it back.
         */
        val candidates: MutableList<PhotoCandidate> by lazy {
            val json: String = (context.applicationContext as MainApplication?)?.userDetails
                ?.getString("profile_images_candidates") ?: "[]"
            AppLog.logDebug("LocalDating", "photoPage json $json")
            MainApplication.gson.fromJson<List<PhotoCandidate>>(
                json,
                object : TypeToken<List<PhotoCandidate>>() {}.type
            ).toMutableList()
        }

        /**
         * Serializes the whole current list over the stored value, so every in-place change to a
         * candidate is kept only once this runs.
         */
        fun saveCandidates() {
            val json = MainApplication.gson.toJson(candidates)
            AppLog.logDebug("LocalDating", "commitImages json $json")
            (context.applicationContext as MainApplication?)?.userDetails?.putString(
                "profile_images_candidates",
                json
            )
        }

        /**
         * The listener captures this holder, so onDelete removes whatever position the holder has
         * when delete is tapped, not the position it had at creation.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            val holder = PhotoViewHolder(parent, photoRequester)
            holder.listener = object : PhotoChangeListener {
                override fun onChanged() {
                    saveCandidates()
                }

                override fun onDelete() {
                    // The trailing empty slot has position == size and so never removes anything.
                    if (candidates.size > holder.position) {
                        candidates.removeAt(holder.position)
                        saveCandidates()
                        notifyDataSetChanged()
                    }
                }
            }
            return holder
        }

        /**
         * One extra item beyond the candidates: the slot whose tap appends a new photo.
         */
        override fun getItemCount() =
            run { AppLog.logDebug("LocalDating", "photoPage images.size ${candidates.size}"); candidates.size + 1 }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            AppLog.logDebug("LocalDating", "photoPage bindViewHolder $position")
            // For the trailing slot getOrNull gives null, which makes the row show the
            // placeholder.
            holder.bind(candidates.getOrNull(position))
        }
    }

    /**
     * Lets a view holder tell its adapter about changed and deleted photos.
     */
    interface PhotoChangeListener {
        /**
         * Called after the holder has changed its candidate in place (a new rotated path or a face
         * result) so that the adapter persists it.
         */
        fun onChanged()
        /**
         * Asks the adapter to drop the holder's candidate at its current position.
         */
        fun onDelete()
    }

    class PhotoViewHolder(root: ViewGroup, val photoRequester: PhotoPickerCallbacks) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(root.context).inflate(Layout.photoItem, root, false)
        ) {

        var listener: PhotoChangeListener? = null
        var candidate: PhotoCandidate? = null
        /**
         * The Glide target of the latest load; loadImage marks it cancelled before starting
         * another.
         */
        var target: PhotoTarget? = null
        /**
         * The face detection started for the current bitmap; it is cancelled when a new bitmap
         * arrives or the row is reloaded.
         */
        var faceTask: FaceDetectTask? = null
        /**
         * The last bitmap delivered to this row. It is the source for rotation, and when it is
         * null no rotate buttons are shown.
         */
        var bitmap: Bitmap? = null
        /**
         * Set when a rotation starts and cleared in showValidation, so a second rotation cannot
         * begin before the rotated image has loaded and been checked.
         */
        var isCancelled: Boolean = false

        /**
         * Used both for a fresh bind and after notifyDataSetChanged; in either case the row is
         * reloaded from its candidate's path.
         */
        fun bind(candidate: PhotoCandidate?) {
            this.candidate = candidate
            loadImage()
        }

        /**
         * These empty handlers replace the rotate listeners during a rotation, so taps do nothing
         * until showValidation installs the real ones again.
         */
        private fun noOpRotateLeftClick(view: View) {
        }

        private fun noOpRotateRightClick(view: View) {
        }

        private fun noOpClickLeft(view: View) {
        }

        private fun noOpClickRight(view: View) {
        }

        /**
         * Rotates the current bitmap 90 degrees clockwise and loads the result as the candidate's
         * new image.
         */
        private fun onRotateRightClicked(
            btnLeft: ImageButton?,
            button: ImageButton,
            view: View
        ) {
            AppLog.logDebug("LocalDating", "rotate right clicked")
            AppLog.logDebug(
                "LocalDating",
                "rotating $isCancelled cancelled ${target?.isCancelled} recycled ${bitmap?.isRecycled}"
            )
            // Rotation runs only with a live bitmap from a target that is still current and no
            // rotation already pending.
            if (bitmap != null && target?.isCancelled == false && isCancelled != true && bitmap?.isRecycled != true) {
                itemView.context?.logEvent("rotate_right")

                if (photoRequester.canRotate()) {

                    /** Disable the buttons until the new image is ready  */
                    btnLeft?.setOnClickListener { noOpClickLeft(it) }
                    button.setOnClickListener { noOpClickRight(it) }

                    // Blocks further rotations until showValidation runs for the reloaded image.
                    isCancelled = true
                    itemView.context?.logEvent("rotated_right")
                    // The rotated result is stored as a string path, and applyRotatedImage resets
                    // the face check for it.
                    applyRotatedImage(
                        rotateBitmapToUri(
                            itemView.context, bitmap!!, 90f
                        ).toString()
                    )
                }
            }
        }

        private fun onDeleteClicked(view: View) {
            listener?.onDelete()
        }

        private fun onRotateLeftClicked(
            button: ImageButton,
            btnRight: ImageButton?,
            view: View
        ) {
            AppLog.logDebug("LocalDating", "rotate left clicked")
            AppLog.logDebug(
                "LocalDating",
                "rotating $isCancelled cancelled ${target?.isCancelled} recycled ${bitmap?.isRecycled}"
            )
            if (bitmap != null && target?.isCancelled == false && isCancelled != true && bitmap?.isRecycled != true) {
                itemView.context?.logEvent("rotate_left")
                if (photoRequester.canRotate()) {
                    isCancelled = true
                    button.setOnClickListener { noOpRotateLeftClick(it) }
                    btnRight?.setOnClickListener { noOpRotateRightClick(it) }
                    itemView.context?.logEvent("rotated_left")
                    // Same as the right rotation but by -90 degrees, that is counter-clockwise.
                    applyRotatedImage(
                        rotateBitmapToUri(
                            itemView.context,
                            bitmap!!,
                            -90f
                        ).toString()
                    )
                }
            }
        }

        /**
         * Resets the row to its loading state and starts a Glide load for the candidate's image,
         * or shows the placeholder when there is no image.
         */
        private fun loadImage() {
            val view = itemView.findViewById<ImageView>(Id.photo)
            view.setOnClickListener { onPhotoClicked(it) }
            val errorGroup = itemView.findViewById<Group>(Id.errorGroup)
            val progressGroup = itemView.findViewById<Group>(Id.progressGroup)
            val rotateLeft = itemView.findViewById<ImageButton>(Id.rotateLeftButton)
            val rotateRight = itemView.findViewById<ImageButton>(Id.rotateRightButton)
            val deleteButton = itemView.findViewById<ImageButton>(Id.deleteButton)

            // Delete, rotate and error indicators stay hidden until showValidation reports a
            // result for the new bitmap.
            rotateLeft.visibility = View.GONE
            rotateRight.visibility = View.GONE
            deleteButton.visibility = View.GONE
            errorGroup.visibility = View.GONE

            // A recycled holder may still have a load or a face detection in flight for its
            // previous candidate. Marking the old target cancelled makes its onResourceReady drop
            // the result, and a cancelled detection reports nothing, so a late bitmap or result
            // cannot reach this row or its candidate, whether or not it has an image.
            target?.isCancelled = true
            faceTask?.cancel(true)

            val userDetails =
                (view.context.applicationContext as MainApplication).userDetails
            val imagePath = candidate?.image
            if (imagePath != null) {
                progressGroup.visibility = View.VISIBLE
                AppLog.logDebug("LocalDating", "photoPage loading image imagePath $imagePath")
                onLoadingChanged(false)
                AppLog.logDebug("LocalDating", "photoPage cancelling $position")
                val target = PhotoTarget(this, view)
                AppLog.logDebug(
                    "LocalDating",
                    "photoPage loading $imagePath ${target.isCancelled}"
                )
                val url =
                    (itemView.context.applicationContext as MainApplication).buildPhotoUrl(
                        imagePath
                    )
                // The application turns the stored path into a load URL. skipMemoryCache(true)
                // keeps Glide from serving the bitmap from its memory cache.
                Glide.with(itemView.context).asBitmap().load(url).skipMemoryCache(true)
                    .into(
                        target
                    )
                this.target = target
            } else {
                // Empty slot: no progress indicator and no buttons, only the placeholder that
                // starts a pick when tapped.
                progressGroup.visibility = View.GONE
                AppLog.logDebug("LocalDating", "photoPage not loading image")
                view.setImageResource(Drawables.photoPlaceholder)
            }
        }

        /**
         * Pick image!!
         */
        private fun onPhotoClicked(view: View) {
            AppLog.logDebug(
                "LocalDating",
                "photoPage pick image $candidate"
            )
            // Passing this row's position makes the pick replace this candidate, or append when
            // this is the trailing slot.
            photoRequester.pickPhoto(position)
        }

        /**
         * Stores the new path, clears valid so that face detection runs again, saves the list and
         * then reloads the row.
         */
        fun applyRotatedImage(rotatedImagePath: String) {
            this.candidate?.image = rotatedImagePath
            this.candidate?.valid = null
            this.listener?.onChanged()

            this@PhotoViewHolder.loadImage()
        }

        /**
         * Ends the loading state for a checked image. It always offers delete, shows the error
         * group for images without a face and offers rotation only when a bitmap is held.
         */
        fun showValidation(isValid: Boolean) {
            // Clearing this here is what re-allows rotation after a rotated image has been
            // reloaded.
            isCancelled = false
            val rotateLeft = itemView.findViewById<ImageButton>(Id.rotateLeftButton)
            val rotateRight = itemView.findViewById<ImageButton>(Id.rotateRightButton)
            val deleteButton = itemView.findViewById<ImageButton>(Id.deleteButton)
            val errorGroup = itemView.findViewById<Group>(Id.errorGroup)
            val progressGroup = itemView.findViewById<Group>(Id.progressGroup)
            AppLog.logDebug("LocalDating", "$isValid isValid")
            progressGroup?.visibility = View.GONE
            if (isValid) {
                itemView.context?.logEvent("valid_image")
            } else {
                itemView.context?.logEvent("invalid_image")
                errorGroup?.visibility = View.VISIBLE
            }
            deleteButton?.apply {
                visibility = View.VISIBLE
                setOnClickListener { onDeleteClicked(it) }
            }
            // The rotate listeners are set again on every call, which undoes the no-op handlers
            // installed while rotating.
            if (bitmap != null) {
                rotateLeft?.apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        onRotateLeftClicked(
                            rotateLeft,
                            rotateRight,
                            it
                        )
                    }
                }
                rotateRight?.apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        onRotateRightClicked(
                            rotateLeft,
                            rotateRight,
                            it
                        )
                    }
                }
            }
        }

        fun onLoadingChanged(loading: Boolean) {}

        /**
         * Receives Glide's bitmap for one row and hands it to the holder, unless a newer load has
         * replaced this target.
         */
        class PhotoTarget(val photoViewHolder: PhotoViewHolder, val photo: ImageView) :
            ViewTarget<View, Bitmap>(photo) {

            var isCancelled: Boolean = false

            override fun onLoadStarted(placeholder: Drawable?) {
                super.onLoadStarted(placeholder)
            }

            /**
             * Asks Glide for the full display width and height rather than the view's size.
             */
            override fun getSize(cb: SizeReadyCallback) {
                with(photo.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager) {
                    cb.onSizeReady(defaultDisplay.width, defaultDisplay.height)
                }
            }

            /**
             * When Glide clears this target, the row falls back to the placeholder.
             */
            override fun onLoadCleared(placeholder: Drawable?) {
                super.onLoadCleared(placeholder)
                photo.setImageResource(Drawables.photoPlaceholder)
            }

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // A target marked cancelled by a newer loadImage, or a recycled bitmap, is
                // ignored, so a stale image cannot overwrite the row.
                if (!isCancelled && !resource.isRecycled) {
                    photoViewHolder.bitmap = resource
                    AppLog.logDebug("LocalDating", "photoPage loaded bitmap imagePath size ${resource.width} ${resource.height}")
                    view.context?.logEvent("image_picked")
                    with(photoViewHolder.itemView) {
                        photo.setImageBitmap(resource)

                        // Stops any detection still running on a previous bitmap before a new
                        // result is decided for this one.
                        photoViewHolder.faceTask?.cancel(true)

                        // A candidate that already has a stored result skips detection. For
                        // example, a reloaded list with valid = false shows the error at once.
                        if (photoViewHolder.candidate?.valid != null) {
                            photoViewHolder.showValidation(photoViewHolder.candidate?.valid == true)
                        } else {
                            // The callback receives a face count. A count of 0 makes the candidate
                            // invalid, and the result is saved before it is shown.
                            val faceTask = FaceDetectTask(context.applicationContext) { faces ->
                                val isValid = faces > 0
                                photoViewHolder.candidate?.valid = isValid
                                photoViewHolder.listener?.onChanged()

                                photoViewHolder.showValidation(isValid)

                            }
                            photoViewHolder.faceTask = faceTask
                            AppLog.logDebug("LocalDating", "start facefindtask")
                            faceTask.execute(resource)
                        }
                    }
                } else {
                    AppLog.logDebug("LocalDating", "photoPage cancelled $isCancelled or recycled ${resource.isRecycled}")
                }
            }
        }
    }

    /**
     * Receives a pick result in which code is the candidate index passed to pickPhoto. With 2
     * candidates, code 1 replaces the second one and code 2 appends a third. It always reports the
     * event as handled.
     */
    override fun onKeyPressed(code: Int, path: String): Boolean {
        AppLog.logDebug(
            "LocalDating",
            "photoPage onImagePick $code ${userDetails.getCandidateList(imageKey)} $path"
        )
        val root = rootView
        if (root != null) {
            val list = root.findViewById<RecyclerView>(Id.photoList)
            if (list != null) {
                val adapter = list.adapter
                if (adapter != null) {
                    // Replacing the image also clears valid, so the new photo is checked again
                    // once it loads.
                    if (adapter is PhotoAdapter && code < adapter.candidates?.size!!) {
                        adapter.candidates?.get(code)?.let {
                            it.image = path
                            it.valid = null
                        }
                        adapter.saveCandidates()
                    } else if (adapter is PhotoAdapter) {
                        adapter.candidates?.add(PhotoCandidate(path, null))
                        adapter.saveCandidates()
                    }
                    // Rebinding every row reloads each image, including rows that did not change.
                    adapter.notifyDataSetChanged()
                }
            }
        }
        return true
    }

    /**
     * Builds the list, with a horizontal layout, paging snap and arrows whose opacity follows the
     * snapped position.
     */
    override fun createView(container: ViewGroup): View {
        AppLog.logDebug("LocalDating", "photoPage instantiatePage")
        val view = super.createView(container)
        this.rootView?.let { root ->
            val button = root.findViewById<Button>(Id.actionButton)
            button.setOnClickListener { onAddPhotoClicked(root, it) }

            val list = root.findViewById<ScrollListenableRecyclerView>(Id.photoList)
            val adapter = PhotoAdapter(container.context, photoRequester)
            list.setAdapter(adapter)
            list.setLayoutManager(
                LinearLayoutManager(
                    container.context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
            )

            val snapHelper = PagerSnapHelper()

            val ivPrevious = root.findViewById<ImageView>(Id.previousArrow)
            ivPrevious.setOnClickListener { v -> scrollPrevious(snapHelper, list, v) }
            val ivNext = root.findViewById<ImageView>(Id.nextArrow)
            ivNext.setOnClickListener { v -> scrollNext(snapHelper, list, adapter, v) }
            // lastPosition starts at -1, so the first range callback always sets both arrows'
            // opacity.
            list.recyclerViewScrollListener = (object : RangeListener {
                private var lastPosition: Int = -1
                override fun onRangeChanged(
                    firstVisible: Int,
                    lastVisible: Int,
                    count: Int,
                    displacement: Int
                ) {
                    val position = SnapPositions.findSnapPosition(snapHelper, list)
                    if (lastPosition != position) {
                        // With itemCount 3, position 0 dims the previous arrow, and position 2
                        // (the empty slot) dims the next arrow.
                        ivPrevious.alpha = if (position > 0) 1.0f else 0.4f
                        ivNext.alpha = if (position >= adapter.itemCount - 1) 0.4f else 1.0f
                        lastPosition = position
                    }
                }
            }
            )
            // Attached after the adapter, layout manager and scroll listener are in place.
            snapHelper.attachToRecyclerView(list)
        }
        return view
    }

    /**
     * The page counts as complete only when imageKey is present in the user details and at least
     * one candidate has passed the face check.
     */
    override val isCompleted: Boolean get() {
        return userDetails.hasKey(imageKey) &&
                ((getCandidates()?.count { it.valid == true } ?: 0) > 0)
    }

    /**
     * Saves and reports a change only when at least one candidate is valid; otherwise nothing is
     * written and false is returned.
     */
    override fun saveIfChanged(): Boolean {
        val adapter =
            rootView?.findViewById<RecyclerView>(Id.photoList)?.adapter?.let { it as PhotoAdapter }
        if (adapter != null && (adapter.candidates.count { it.valid == true } ?: 0) > 0) {
            adapter.saveCandidates()
            return true
        }
        return false
    }

    /**
     * On the first show with no valid candidate, a pick for index 0 opens automatically. With an
     * empty list that pick appends, and otherwise it replaces the first candidate.
     */
    override fun onShow() {
        super.onShow()
        if (needsInitialRequest && (getCandidates()?.count { it.valid == true } ?: 0) == 0) {
            photoRequester.pickPhoto(0)
            needsInitialRequest = false
        }
    }

    /**
     * Always reports no changes, whatever the candidate list holds.
     */
    override fun hasChanges(): Boolean {
        return false
    }
}
