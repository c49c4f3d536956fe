package fi.jalriria.localdating

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DecodeFormat
import java.io.InputStream

@GlideModule
class MyGlideModule : r2.a_2() {
    /**
     * Routes image loads for h2.g_2 models through the app's shared OkHttp client.
     */
    override fun a(context: Context, glide: Glide, registry: Registry) {
        glide.registry.r(
            h2.g_2::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(
                (context.applicationContext as MainApplication).httpClient
            )
        )
    }

    override fun b(context: Context, builder: GlideBuilder) {
        // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, halving bitmap memory but losing
        // alpha.
        builder.c(t2.h_2().i(DecodeFormat.PREFER_RGB_565))
    }
}
