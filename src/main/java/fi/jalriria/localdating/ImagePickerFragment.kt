/*
 * Base fragment that lets a subclass get one image from the camera, the gallery or a document
 * picker, handed over through onImageSelected together with the request code given to
 * launchImageChooser. Every launcher uses REQUEST_CODE_CAMERA, so onActivityResult is the one
 * entry point for results. A returned content Uri has its EXIF rotation corrected; a camera
 * capture written to cameraOutputFile is copied, downsampled and rotated first. cameraOutputFile,
 * pickingImage and pendingRequestCode are shared by these steps and survive recreation through
 * onSaveInstanceState and onActivityCreated. Install and dialog events bound in onAttach drive the
 * install prompt and the fallback picker dialogs.
 */
package fi.jalriria.localdating

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import fi.jalriria.localdating.R
import com.google.android.gms.instantapps.InstantApps
import androidx.exifinterface.media.ExifInterface
import app.ui.ButtonDialogFragment
import app.ui.DialogResultFragment
import app.ui.ProfileFlags
import app.ui.loadScaledUri
import app.ui.rotateBitmapToUri
import app.ui.showDialogForTarget
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

abstract class ImagePickerFragment : Fragment(), ProfileFlags {

    /**
     * Set by launchImageChooser and cleared when a camera-code result arrives or the chooser fails
     * to start, so a second tap while a picker is open is ignored.
     */
    private var pickingImage = false
    /**
     * Request code of the current pick, passed unchanged to onImageSelected; launchCamera and the
     * other direct launchers reuse whatever value is left from the last launchImageChooser call.
     */
    private var pendingRequestCode: Int = 0
    /**
     * Temp file the camera is asked to write into; null when no capture is pending, in instant
     * apps, or after the result has been handled.
     */
    var cameraOutputFile: File? = null

    /**
     * Receives the readable image Uri, or null when a capture could not be saved because the
     * storage permission was refused.
     */
    abstract fun onImageSelected(uri: Uri?, requestCode: Int)


    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context.applicationContext as LocalDatingApplication).let { application ->
            application.installEvents().bindToLifecycle(this) {
                if (!it) {
                    showDialogForTarget(
                        DialogResultFragment.FACTORY.newInstance(
                            ButtonDialogFragment.ArgumentBuilder(
                                getString(R.string.installation_required),
                                getString(R.string.install_or_take_photo),
                                getString(R.string.action_try_again),
                                getString(R.string.take_photo),
                                null,
                                INSTALL_DIALOG_REQUEST_CODE
                            )
                        ), this, INSTALL_DIALOG_REQUEST_CODE
                    )
                }
            }
            // Dialog answers are routed by request code: the install dialog either retries the
            // install prompt or falls back to the camera, and the picker dialog opens the gallery
            // or the document picker. Other answer types are ignored.
            application.dialogEventListeners.bindToLifecycle(this) {
                when (it.requestCode) {
                    INSTALL_DIALOG_REQUEST_CODE -> {
                        when (it.type) {
                            MainApplication.DialogEventType.POSITIVE -> {
                                (activity as MainActivity?)?.launchInstallActivity()
                            }
                            MainApplication.DialogEventType.NEGATIVE -> {
                                launchCamera()
                            }
                            else -> {
                            }
                        }
                    }
                    PICKER_DIALOG_REQUEST_CODE -> {
                        when (it.type) {
                            MainApplication.DialogEventType.POSITIVE -> {
                                launchContentPicker()
                            }
                            MainApplication.DialogEventType.NEGATIVE -> {
                                launchDocumentPicker()
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Restores the capture file path, the picking flag and the request code written in
        // onSaveInstanceState. An empty path is read as no file.
        savedInstanceState?.apply {
            val savedPath = getString(NAME_CAMERA_OUTPUT_FILE)
            cameraOutputFile = if (savedPath != null && savedPath.isNotEmpty()) File(savedPath) else null
            pickingImage = getBoolean(NAME_PICKING_IMAGE, false)
            // getInt returns 0 when the key is missing.
            pendingRequestCode = getInt(NAME_PENDING_REQUEST_CODE)
            AppLog.logDebug(TAG, "restoring pickingImage: $pickingImage")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The camera, gallery, document and chooser launches all use REQUEST_CODE_CAMERA, so any
        // other code belongs to someone else.
        if (requestCode != REQUEST_CODE_CAMERA) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        when (resultCode) {
            // Image picked or photo taken
            Activity.RESULT_OK -> {
                AppLog.logDebug(TAG, "its a image result")

                // A picker returns its image as the result data Uri. A camera that wrote to
                // EXTRA_OUTPUT returns none and takes the else branch.
                val uri = data?.data
                if (uri != null) {
                    // launchImageChooser created a capture file before the user chose a picker, so
                    // it is dropped here; otherwise a later saveBitmapIfRequired would deliver
                    // that empty capture.
                    cameraOutputFile = null
                    if (InstantApps.isInstantApp(requireContext())) {
                        (activity as MainActivity).launchInstallActivity()
                    } else {
                        // Persisting the grant keeps the Uri readable after restarts. The call can
                        // fail for Uris that carry no persistable grant, and that failure is only
                        // reported for ACTION_OPEN_DOCUMENT results.
                        try {
                            if (Build.VERSION.SDK_INT >= 19) {
                                requireContext().contentResolver.takePersistableUriPermission(
                                    uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                )
                            }
                        } catch (t: Throwable) {
                            if (data?.action == Intent.ACTION_OPEN_DOCUMENT) {
                                AppLog.recordException(t)
                            }
                        }
                        if (uri.path != null) {
                            // A missing stream or any read failure counts as 0, meaning no
                            // rotation. A photo tagged as 90 degrees is passed to loadScaledUri
                            // with 90, and the original Uri is used if that returns null.
                            val orientation = try {
                                requireContext().contentResolver.openInputStream(uri)?.readExifOrientation()
                                    ?: 0
                            } catch (t: Throwable) {
                                0
                            }
                            if (orientation != 0) {
                                deliverImageUri(loadScaledUri(requireContext(), uri, orientation) ?: uri)
                            } else {
                                deliverImageUri(uri)
                            }
                        } else {
                            deliverImageUri(uri)
                        }
                    }
                } else {
                    // Without EXTRA_OUTPUT the capture app puts only a small thumbnail bitmap in
                    // the "data" extra.
                    val bitmap = data?.extras?.get("data") as Bitmap?
                    AppLog.logDebug(TAG, "came from camera with thumbnail $bitmap")

                    // Instant apps never get a capture file, so the thumbnail is the only image;
                    // it is written as a quality 100 JPEG into filesDir and that file is
                    // delivered.
                    if (InstantApps.isInstantApp(requireContext())) {
                        if (bitmap != null) {
                            val file = File.createTempFile("image", ".jpg", requireContext().filesDir)
                            FileOutputStream(file).use {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                                deliverImageUri(Uri.fromFile(file))
                            }
                        } else {
                            Toast.makeText(
                                requireContext(),
                                requireContext().getString(R.string.image_capture_failed),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        // In the installed app the full-size capture sits in cameraOutputFile.
                        saveBitmapIfRequired()
                    }
                }
            }
            // Picking cancelled
            Activity.RESULT_CANCELED -> {
                // A cancelled capture leaves its temp file unused, so it is forgotten.
                cameraOutputFile = null
            }
        }
        // Runs for every camera-code result, including result codes other than OK and CANCELED.
        pickingImage = false
    }

    private fun deliverImageUri(uri: Uri) {
        try {
            // Grants read access to this app's own package before handing the Uri on. Any
            // throwable from here or from onImageSelected ends in the retry toast.
            requireContext().grantUriPermission(
                requireContext().applicationContext.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            onImageSelected(uri, pendingRequestCode)
        } catch (t: Throwable) {
            Toast.makeText(requireContext(), "Please try again..", Toast.LENGTH_LONG).show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The path is written only when a capture is pending; onActivityCreated reads a missing
        // key as no file.
        cameraOutputFile?.apply {
            outState.putString(NAME_CAMERA_OUTPUT_FILE, absolutePath)
        }
        outState.putBoolean(NAME_PICKING_IMAGE, pickingImage)
        outState.putInt(NAME_PENDING_REQUEST_CODE, pendingRequestCode)
        AppLog.logDebug(TAG, "saving pickingImage: $pickingImage")
        super.onSaveInstanceState(outState)
    }

    /**
     * Does nothing when no capture is pending. When requestStoragePermissionIfNeeded returns false
     * and requests are allowed, the capture file is kept, so a later call with false (see
     * isMatched) either delivers it or reports null.
     */
    fun saveBitmapIfRequired(allowPermissionRequest: Boolean = true) {
        val activity = requireActivity() as MainActivity
        cameraOutputFile?.also { inputFile ->

            if (activity.requestStoragePermissionIfNeeded()) {

                val workDir =
                    requireContext().getExternalFilesDir(Environment.DIRECTORY_DCIM)!!
                // The capture is copied out of cacheDir into the app's external DCIM directory
                // before decoding.
                val tempFile = copyToTempFile(workDir)
                // Falls back to the raw capture file when no sample size decodes and stores
                // successfully.
                val copiedFileUri = tempFile.saveDownsampledBitmap() ?: Uri.fromFile(inputFile)

                AppLog.logDebug(
                    TAG,
                    "copied ${inputFile.absolutePath} to ${tempFile.absolutePath} ${inputFile.length()} ${tempFile.length()}"
                )
                deliverImageUri(copiedFileUri)

                // Cleared after delivery so a repeated call does not deliver the same capture
                // twice.
                cameraOutputFile = null

            } else if (!allowPermissionRequest) {
                // Without the permission, report it and deliver no image
                Toast.makeText(
                    activity,
                    R.string.permissions_required,
                    Toast.LENGTH_LONG
                ).show()
                // The subclass gets null so it can stop waiting for an image.
                onImageSelected(null, pendingRequestCode)
            }
        }
    }

    /**
     * Decodes the bitmap with growing sample sizes until one succeeds and stores it
     * with its EXIF orientation.
     *
     * @return uri of the stored image, or null
     */
    private fun File.saveDownsampledBitmap(): Uri? {

        // Each step shrinks both sides by that factor: with 8, a 4000x3000 photo decodes as
        // 500x375. A decode that runs out of memory, throws IllegalArgumentException, yields null
        // or fails to store moves on to the next size.
        for (sampleSize in intArrayOf(1, 4, 8, 16, 32, 64)) {
            AppLog.logDebug(TAG, "Decoding bitmap $path")
            try {
                val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                })
                if (bitmap != null) {

                    // The EXIF rotation is read from this file again on each attempt and applied
                    // as degrees.
                    val scaledUri = rotateBitmapToUri(requireContext(), 
                        bitmap,
                        inputStream().readExifOrientation().toFloat()
                    )

                    if (scaledUri != null) {
                        return scaledUri
                    }
                }
            } catch (oom: OutOfMemoryError) {
                AppLog.logError(TAG, "Failed to decodeBitmap $path with sampleSize $sampleSize", oom)
            } catch (iae: IllegalArgumentException) {
                AppLog.logError(TAG, "Failed to decodeBitmap $path with sampleSize $sampleSize", iae)
            }
        }
        // Reached only when all six sample sizes failed.
        return null
    }

    private fun InputStream.readExifOrientation(): Int {
        // The stream is closed on return. The orientation tag is given as the degrees to rotate.
        return use {
            ExifInterface(it).rotationDegrees
        }
    }

    /**
     * Shows the dialog offering the gallery instead of the camera. The answer arrives through
     * dialogEventListeners under PICKER_DIALOG_REQUEST_CODE.
     */
    override fun isEnabled(): Boolean {
        showDialogForTarget(
            DialogResultFragment.FACTORY.newInstance(
                ButtonDialogFragment.ArgumentBuilder(
                    getString(R.string.permissions_required),
                    getString(R.string.pick_from_gallery_instead),
                    getString(R.string.ok),
                    getString(R.string.action_retry),
                    getString(R.string.action_cancel),
                    PICKER_DIALOG_REQUEST_CODE
                )
            ), this, PICKER_DIALOG_REQUEST_CODE
        )
        return true
    }

    /**
     * In the installed app this also creates cameraOutputFile, which the result handler later
     * saves.
     */
    fun launchCamera() {
        startActivityForResult(createCameraIntent(), REQUEST_CODE_CAMERA)
    }

    /**
     * Falls back to the document picker when no app handles ACTION_PICK.
     */
    fun launchContentPicker() {
        try {
            startActivityForResult(createPickIntent(), REQUEST_CODE_CAMERA)
        } catch (e: ActivityNotFoundException) {
            launchDocumentPicker()
        }
    }

    /**
     * Every call creates a fresh capture file in the installed app and replaces cameraOutputFile,
     * even when the intent is only offered in the chooser.
     */
    private fun createCameraIntent(): Intent {
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            if (!InstantApps.isInstantApp(requireContext())) {
                cameraOutputFile = createCaptureOutputFile()
            }
        }
    }

    /**
     * When no app handles the document intent the error is recorded and a toast shown, but only
     * while the fragment still has a context.
     */
    fun launchDocumentPicker() {
        try {
            startActivityForResult(createDocumentPickIntent(), REQUEST_CODE_CAMERA)
        } catch (e: ActivityNotFoundException) {
            context?.apply {
                AppLog.recordException(e)
                Toast.makeText(this, "Unable to open image picker..", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The document picker is the chooser's main target, with the camera and gallery offered as
     * extra initial intents; every result comes back under REQUEST_CODE_CAMERA.
     */
    fun launchImageChooser(requestCode: Int) {
        if (!pickingImage) {
            AppLog.logDebug(TAG, "not picking, so showing pickah")

            pickingImage = true
            pendingRequestCode = requestCode
            try {
                val cameraIntent = createCameraIntent()
                val documentIntent = createDocumentPickIntent()
                val contentIntent = createPickIntent()
                startActivityForResult(
                    Intent.createChooser(
                        documentIntent,
                        getString(R.string.picker_dialog_title)
                    ).apply {
                        putExtra(
                            Intent.EXTRA_INITIAL_INTENTS,
                            arrayOf(cameraIntent, contentIntent)
                        )
                    },
                    REQUEST_CODE_CAMERA
                )
            } catch (t: Throwable) {
                // Any failure to build or start the chooser shows the fallback dialog. No chooser
                // result will come, so picking ends here.
                pickingImage = false
                AppLog.recordException(t)
                showDialogForTarget(
                    DialogResultFragment.FACTORY.newInstance(
                        ButtonDialogFragment.ArgumentBuilder(
                            getString(R.string.take_or_choose),
                            getString(R.string.take_or_choose_explanation),
                            getString(R.string.take_photo),
                            getString(R.string.picker_dialog_title),
                            getString(R.string.action_close),
                            PICKER_PICKER_FAIL_REQUEST_CODE
                        )
                    ), this, PICKER_PICKER_FAIL_REQUEST_CODE
                )
            }
        } else {
            AppLog.logDebug(TAG, "already picking - 'throtling'")
        }
    }

    fun createPickIntent(): Intent {
        return Intent(Intent.ACTION_PICK).apply {
            type = "image/*"
        }
    }

    fun createDocumentPickIntent(): Intent {
        // From API 19 ACTION_OPEN_DOCUMENT is used, whose results can be persisted in
        // onActivityResult; older devices get ACTION_GET_CONTENT.
        return Intent(
            if (Build.VERSION.SDK_INT >= 19) Intent.ACTION_OPEN_DOCUMENT else Intent.ACTION_GET_CONTENT
        ).apply {
            type = "image/*"
        }
    }

    /**
     * Creates the capture target in cacheDir and shares it as a FileProvider content Uri; the
     * "<package>.provider" authority must match a provider declared in the manifest, or
     * getUriForFile throws.
     */
    fun Intent.createCaptureOutputFile(): File {
        val imageFile = File.createTempFile("image", ".jpg", requireContext().cacheDir)
        putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(
                requireContext(),
                "${requireActivity().applicationContext.packageName}.provider",
                imageFile
            )
        )
        // Lets the camera app write into the shared Uri.
        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return imageFile
    }

    /**
     * The destination is always created; when no capture is pending it stays empty.
     */
    fun copyToTempFile(filesDir: File): File {
        val destinationFile = File.createTempFile("image", ".jpg", filesDir)
        cameraOutputFile?.let { inputFile ->
            inputFile.inputStream().use { input ->
                destinationFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        }
        return destinationFile
    }

    /**
     * Runs saveBitmapIfRequired without asking for permission again, so a pending capture is
     * either delivered or reported as null, then returns true.
     */
    override fun isMatched(): Boolean {
        saveBitmapIfRequired(false)
        return true
    }

    companion object {
        private const val TAG = "LocalDating"

        /**
         * Shared by all image launches; the dialog codes below must stay distinct from it and from
         * each other.
         */
        private const val REQUEST_CODE_CAMERA = 7590

        private const val INSTALL_DIALOG_REQUEST_CODE = 7593
        private const val PICKER_PICKER_FAIL_REQUEST_CODE = 7592
        private const val PICKER_DIALOG_REQUEST_CODE = 7591

        private const val NAME_CAMERA_OUTPUT_FILE = "camera_output_file"
        private const val NAME_PICKING_IMAGE = "picking_image"
        private const val NAME_PENDING_REQUEST_CODE = "pending_request_code"
    }
}
