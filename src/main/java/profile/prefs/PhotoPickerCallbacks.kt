package profile.prefs

/**
 * What the photo page asks of its host: storage permission and a picked photo for a slot.
 */
interface PhotoPickerCallbacks {
    fun requestStoragePermissionIfNeeded(): Boolean
    fun onAddPhotoRequested(page: Int)

    /**
     * By default this goes straight to onAddPhotoRequested for the same page.
     */
    fun pickPhoto(page: Int) = onAddPhotoRequested(page)

    /** Rotating saves a new image, which needs the storage permission. */
    fun canRotate() = requestStoragePermissionIfNeeded()
}
