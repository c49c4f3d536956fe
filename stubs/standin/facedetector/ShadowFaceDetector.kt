// Stand-in for the device's face detector, android.media.FaceDetector, whose native detector
// Robolectric (the host here) lacks, so that findFaces found no face in any photo. A Robolectric
// shadow, registered in robolectric.properties for every run: it finds one face in a photo that is
// not all one colour and none in a one-colour image. It only counts; the array's entries stay
// empty, as the app reads the count alone.
package standin.facedetector

import android.graphics.Bitmap
import android.media.FaceDetector
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FaceDetector::class)
class ShadowFaceDetector {
    /**
     * This shadow checks neither the bitmap's size nor RGB_565, where the real detector throws.
     */
    @Implementation
    fun findFaces(bitmap: Bitmap, faces: Array<FaceDetector.Face?>): Int {
        // the detector's bitmaps are RGB_565, which keeps no alpha
        fun colour(x: Int, y: Int) = bitmap.getPixel(x, y) and 0xFFFFFF
        val oneColour = (0 until bitmap.height).all { y -> (0 until bitmap.width).all { x -> colour(x, y) == colour(0, 0) } }
        return if (oneColour || faces.isEmpty()) 0 else 1
    }
}
