/*
 * Starts a Glide load of the given URI, or of a placeholder drawable when the URI is null.
 */
package app.ui

import android.graphics.drawable.Drawable
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import fi.jalriria.localdating.R.drawable as Drawables

fun RequestManager.loadImage(uri: String?) : RequestBuilder<Drawable> {
    return if(uri != null) load(uri) else load(Drawables.placeholder_circle_black_24dp)
}
