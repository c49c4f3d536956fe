/*
 * Rotates and downscales images, stores the results in the device's MediaStore image collection
 * and returns the new content URI. loadScaledUri decodes a file at growing sample sizes and hands
 * each bitmap to rotateBitmapToUri, which retries at shrinking scales until saveBitmapToGallery
 * returns a URI. Out-of-memory and illegal-argument errors are logged and lead to the next,
 * smaller attempt; null means every attempt failed.
 */
package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.R.string as AppStrings

fun rotateBitmapToUri(
    context: Context,
    img: Bitmap,
    degree: Float
): Uri? {
    val sampleSizes = floatArrayOf(1f,2f,4f,8f,16f,32f,64f)
    for (i in sampleSizes.indices) {
        val sampleSize = sampleSizes[i]
        try {
            val matrix = Matrix().apply {
                postRotate(degree)
                // Rotation comes first, then a uniform shrink; e.g. a 4000x3000 bitmap rotated 90
                // degrees at sampleSize 4 yields about 750x1000.
                postScale(1f / sampleSize, 1f / sampleSize)
            }
            val rotatedImg = Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)

            val uri = saveBitmapToGallery(context, rotatedImg)

            // A null URI from the save also moves on to the next, smaller scale.
            if (uri != null) {
                return uri
            }
        } catch (e: OutOfMemoryError) {
            AppLog.logError("LocalDating", "Failed to rotate", e)
        } catch (e: IllegalArgumentException) {
            AppLog.logError("LocalDating", "Failed to rotate", e)
        }
    }
    return null
}

fun loadScaledUri(context: Context, imageUri: Uri, rotationDegree: Int): Uri? {
    val sampleSizes = intArrayOf(1, 4, 8, 16, 32, 64)
    for (i in sampleSizes.indices) {
        val sampleSize = sampleSizes[i]
        AppLog.logDebug("LocalDating", "Decoding bitmap " + imageUri.path)
        try {
            // The URI's path component is read as a file path; inSampleSize 4 decodes at a quarter
            // of each dimension, and a null bitmap skips to the next size.
            val bitmap = BitmapFactory.decodeFile(imageUri.path, BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            })
            if (bitmap != null) {
                val uri = rotateBitmapToUri(
                    context,
                    bitmap,
                    rotationDegree.toFloat()
                )
                if (uri != null) {
                    return uri
                }
            }
        } catch (e: OutOfMemoryError) {
            AppLog.logError("LocalDating", "Failed to decodeBitmap " + imageUri.path + " with sampleSize " + sampleSize, e)
        } catch (e: IllegalArgumentException) {
            AppLog.logError("LocalDating", "Failed to decodeBitmap " + imageUri.path + " with sampleSize " + sampleSize, e)
        }
    }
    return null
}

private fun saveBitmapToGallery(context: Context, bitmap: Bitmap): Uri? {
    val uriStr = MediaStore.Images.Media.insertImage(
        context.contentResolver,
        bitmap,
        context.getString(AppStrings.appName) + '_' + System.currentTimeMillis(),
        context.getString(
            AppStrings.imageCaptionFormat,
            context.applicationContext.packageName
        )
    )
    // insertImage returns null when the insert fails, which the callers count as a failed attempt.
    return if (uriStr != null) Uri.parse(uriStr) else null
}
