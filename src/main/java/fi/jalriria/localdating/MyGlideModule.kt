/*
 * Configures Glide for the app: the @GlideModule annotation lets Glide generate its app module
 * from this class, which routes GlideUrl loads through the application's OkHttp client and sets a
 * default bitmap format.
 */
package fi.jalriria.localdating

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import java.io.InputStream

@GlideModule
class MyGlideModule : AppGlideModule() {
    /**
     * Routes image loads for GlideUrl models through the app's shared OkHttp client.
     */
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.replace(
            GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(
                (context.applicationContext as MainApplication).httpClient
            )
        )
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // Prefers RGB_565, which uses two bytes per pixel against four for ARGB_8888, so a 100×100
        // bitmap needs 20,000 bytes instead of 40,000.
        builder.setDefaultRequestOptions(RequestOptions().format(DecodeFormat.PREFER_RGB_565))
    }
}
