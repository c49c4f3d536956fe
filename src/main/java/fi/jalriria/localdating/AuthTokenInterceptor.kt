/*
 * Adds the stored access token, when present, and the package name as headers on each OkHttp
 * request. On a 401 while a token is stored, it drops the token and, if a Firebase user is signed
 * in, starts LoginWorker; the 401 response is still returned to the caller.
 */
package fi.jalriria.localdating

import com.google.firebase.auth.FirebaseAuth
import okhttp3.Interceptor
import okhttp3.Response

/** Interceptor which injects auth token into every http call. */
class AuthTokenInterceptor(private val app: LocalDatingApplication) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        val token = app.userDetails.getString("access_token")
        if (token != null)
            builder.addHeader("X-Access-Token", token)
        builder.addHeader("X-Package-Name", app.packageName)
        val response = chain.proceed(builder.build())
        // The hasKey check stops repeated 401s from restarting login once the token is already
        // gone.
        if (response.code == 401 && app.userDetails.hasKey("access_token")) {
            app.userDetails.remove("access_token")
            if (FirebaseAuth.getInstance().currentUser != null)
                LoginWorker.start()
            AppLog.logDebug("LocalDating", "unauthorized, removing access token")
        }
        return response
    }
}
