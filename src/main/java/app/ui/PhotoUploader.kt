/*
 * Turns an image URI into a multipart upload part. Glide loads the image synchronously and
 * downsamples it so its longer side is at most 1280 px. encode then compresses the bitmap, trying
 * JPEG before PNG, into a request body along with the file extension. createPhotoPart wraps that
 * body in a "photo" form field. The load blocks the calling thread and can throw
 * InterruptedException or ExecutionException.
 */
package app.ui

import com.bumptech.glide.Glide
import android.content.Context
import android.graphics.Bitmap
import fi.jalriria.localdating.AppLog
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutionException

class PhotoUploader {
    companion object {
        // the first format that produces any output is used
        fun encode(bitmap: Bitmap, mime: String? = null): Pair<RequestBody, String>? {
            // mapOf keeps insertion order, so JPEG is always tried before PNG.
            val compressors = mapOf(
                Bitmap.CompressFormat.JPEG to "jpeg",
                Bitmap.CompressFormat.PNG to "png"
            )
            for (compressor in compressors) {
                val stream = ByteArrayOutputStream()
                // Quality 99 applies to JPEG; PNG is lossless and ignores it.
                bitmap.compress(compressor.key, 99, stream)
                val sizeInBytes = stream.size()
                if (sizeInBytes > 0) {
                    AppLog.logDebug("LocalDating", "bitmap size in bytes $sizeInBytes")
                    val body = RequestBody.create(
                        when (mime) {
                            // A caller-supplied mime replaces the content type, but the returned
                            // extension still comes from the format used.
                            null -> ("image/${compressor.value}")
                            else -> mime
                        }.toMediaTypeOrNull(),
                        stream.toByteArray()
                    )
                    return body to compressor.value
                }
                AppLog.logDebug("LocalDating", "compression $compressor failed")
            }
            // Null is returned only when both formats produced zero bytes.
            return null
        }

        @Throws(InterruptedException::class, ExecutionException::class)
        fun fetchBitmap(context: Context, imageUri: String): Pair<RequestBody, String>? {
            // get() blocks until Glide finishes loading and decoding the bitmap.
            val bitmap = Glide.with(context)
                .asBitmap()
                .load(imageUri)
                .downsample(ImageSizeStrategy())
                .submit()
                .get() // throws InterruptedException, ExecutionException
            return bitmap?.let {
                encode(it)
            }
        }

        // throws InterruptedException, ExecutionException
        @Throws(InterruptedException::class, ExecutionException::class)
        fun createPhotoPart(context: Context, imageUri: String): MultipartBody.Part? {
            return fetchBitmap(context, imageUri)?.let {
                // The filename becomes photo.jpeg or photo.png, taken from the extension that
                // encode returns.
                it -> MultipartBody.Part.createFormData("photo", "photo.${it.second}", it.first)
            }
        }

        // scales images down so that the longer side is at most 1280 px
        class ImageSizeStrategy: DownsampleStrategy() {
            val mMaxSize = 1280f

            override fun getScaleFactor(sourceWidth: Int, sourceHeight: Int, requestedWidth: Int, requestedHeight: Int): Float {
                // For example, 4000×3000 gives 1280/4000 = 0.32, a square 2000×2000 takes the
                // height branch and gives 0.64, and 800×600 stays at 1.
                val scaleFactor =  if (sourceWidth > mMaxSize || sourceHeight > mMaxSize) {
                    if (sourceWidth > sourceHeight)
                        mMaxSize / sourceWidth
                    else
                        mMaxSize / sourceHeight
                } else {
                    1f
                }
                AppLog.logDebug("LocalDating", "using scaleFactor $scaleFactor")
                return scaleFactor
            }

            override fun getSampleSizeRounding(sourceWidth: Int, sourceHeight: Int, requestedWidth: Int, requestedHeight: Int): DownsampleStrategy.SampleSizeRounding {
                // MEMORY rounding lets Glide pick a sample size that can end up below the target
                // in order to use less memory.
                return DownsampleStrategy.SampleSizeRounding.MEMORY
            }
        }
    }
}
