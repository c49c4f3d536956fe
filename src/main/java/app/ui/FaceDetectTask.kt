package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.media.FaceDetector
import android.os.AsyncTask

/**
 * Counts the faces in a photo off the main thread and hands the count to onResult.
 */
@Suppress("DEPRECATION")
class FaceDetectTask(
    private val context: Context,
    private val onResult: (Int) -> Unit
) : AsyncTask<Bitmap, Void, Int>() {

    override fun doInBackground(vararg bitmaps: Bitmap): Int {
        // Only the first bitmap is read; executing with none throws.
        val source = bitmaps.first()
        // The detector needs RGB_565 and an even width.
        val width = source.width - source.width % 2
        val bitmap = source.copy(Bitmap.Config.RGB_565, false).let {
            // An odd width loses its last column, e.g. 641 pixels become 640.
            if (it.width == width) it else Bitmap.createBitmap(it, 0, 0, width, it.height)
        }
        // MAX_FACES caps the count, so a photo with five faces reports at most three.
        val faces = arrayOfNulls<FaceDetector.Face>(MAX_FACES)
        return FaceDetector(bitmap.width, bitmap.height, MAX_FACES).findFaces(bitmap, faces)
    }

    override fun onPostExecute(result: Int) {
        if (!isCancelled) onResult(result)
    }

    companion object {
        private const val MAX_FACES = 3
    }
}
