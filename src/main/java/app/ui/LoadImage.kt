package app.ui

import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import fi.jalriria.localdating.ImageRequest
import fi.jalriria.localdating.ImageRequestManager
import fi.jalriria.localdating.R.drawable as Drawable2

typealias GlideManagers = Glide

/**
 * A null uri loads the circular placeholder instead, so callers always get a request back.
 */
fun ImageRequestManager.loadImage(uri: String?) : ImageRequest<Drawable> {
    return if(uri != null) load(uri) else load(Drawable2.placeholder_circle_black_24dp)
}
