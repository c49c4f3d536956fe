/*
 * Registers the signed-in Firebase user with the dating backend from locally stored onboarding
 * details, as network-constrained background work. doWork gets a Firebase ID token, uploads
 * profile images first and fails the work if that fails. It then sends the age range, distance,
 * gender choices, name, birth date, email and the valid image ids. On success it saves the
 * returned details and calls onLoginChanged with whether profile_id changed. Without a signed-in
 * user, or on any exception, the work is retried.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import app.ui.isAlphanumeric
import app.ui.logEvent
import androidx.work.Constraints
import androidx.work.WorkManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class RegisterWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        fun enqueue() {
            AppLog.logDebug("register", "enqueuing a register work")
            val workManager = WorkManager.getInstance()
            // Cancelling everything tagged register before enqueueing keeps an older queued
            // registration from running alongside the new one.
            workManager.cancelAllWorkByTag("register")
            workManager.enqueue(OneTimeWorkRequest
                .Builder(RegisterWorker::class.java)
                .addTag("register")
                .addTag("loading_work_tag")
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                )
                .build()
            )
        }
    }

    override fun doWork(): Result {
        AppLog.logDebug("register", "RegisterWorker.doWork")
        return try {

            FirebaseAuth.getInstance().currentUser?.let { firebaseUser ->

                val application = applicationContext as MainApplication

                // Tasks.await blocks this worker thread until the token task completes; false lets
                // Firebase reuse a cached token that is still valid.
                val token = Tasks.await(firebaseUser.getIdToken(false)).token!!
                val preferences = application.userDetails
                // Read before registering so it can be compared with the profile_id saved from the
                // response.
                val oldProfileId = preferences.getString("profile_id")

                // Result.failure ends this work for good with no retry, so a failed upload stops
                // registration entirely.
                val success = application.uploadProfileImages()
                if (!success) {
                    return Result.failure()
                }

                // Keeps only candidates marked valid whose image id is alphanumeric. Example: a1
                // valid, b2 invalid and a valid entry with a null image leave photos = "a1".
                val ids = application.userDetails.getCandidateList("profile_images_candidates")
                    ?.filter { it.valid == true && it.image?.isAlphanumeric() == true }
                    ?.mapNotNull { it.image }
                    ?: emptyList()
                AppLog.logDebug("register", "registering with photoIds $ids")

                val email = preferences.getString("email")
                // With no stored email, the in-memory log history is posted as plain text to the
                // logs endpoint first; the response is closed unread, and an error there throws
                // into the retry path.
                if (email == null) {
                    val client = (applicationContext as MainApplication).httpClient.newCall(
                        Request.Builder()
                            .url("${application.apiBaseUrl}/logs")
                            .post(
                                AppLog
                                    .logHistory.joinToString(separator = "\n")
                                    .toRequestBody("text/plain".toMediaType())
                            )
                            .build()
                    )

                    FirebasePerfOkHttpClient.execute(client).close()
                }

                val datingService = application.datingService

                val response = datingService.register(
                    firebaseToken = token,
                    minAge = preferences.getInt("age_range_min"),
                    maxAge = preferences.getInt("age_range_max"),
                    distance = preferences.getFloat("distance_max"),
                    matchGender = (if (preferences
                            .getBoolean("interested_in_man")
                    ) Gender.MALE else Gender.FEMALE /* User is interested in man */).ordinal,

                    name = preferences.getString("name") ?: "",
                    birthDate = MainApplication.DATE_FORMAT.format(preferences.getDate("birth_date")),

                    gender = (if (preferences.getBoolean("is_man"))
                        Gender.MALE else
                        Gender.FEMALE).ordinal,

                    email = preferences.getString("email") ?: "",
                    emailConsent = preferences.getBoolean("accept_email"),
                    photos = ids.joinToString(","),
                    description = preferences.getString("description") ?: ""

                ).execute()

                if (response.isSuccessful) {
                    application.userDetails.putBoolean("user_settings_changed", false)
                    applicationContext.logEvent("authorized")
                    applicationContext.logEvent("registered")
                    AppLog.logDebug("register", "register succesful")
                    response.body()?.save(preferences)
                    AppLog.logDebug("register", "details saved")

                    // Passes true when the profile_id stored after saving differs from the one
                    // read before the call.
                    application.onLoginChanged(
                        oldProfileId != preferences.getString(
                            "profile_id"
                        )
                    )
                }

                // Both successful and failed replies map to a Result here, but
                // user_settings_changed is cleared only on success.
                return DatingService.resultForStatus(response.code())
            }

            // Reached only when no Firebase user is signed in.
            Result.retry()

        } catch (e: Throwable) {
            AppLog.recordException(e)
            AppLog.logError("login", "Error", e)
            Result.retry()
        }
    }
}
