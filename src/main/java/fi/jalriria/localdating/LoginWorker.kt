/*
 * Logs in to the server again with the Firebase user's ID token and saves the reply into user
 * details. onLoginChanged then reloads everything, and first clears the local tables if the
 * profile id changed. start keeps at most one login pending: under KEEP, a call made while one is
 * queued or running is ignored.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth

/**
 * Logs the signed-in user in again with a fresh token from the sign-in service.
 */
class LoginWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        fun start() {
            Logger.logDebug("login", "enqueuing a login work")
            WorkManager.getInstance().enqueueUniqueWork(
                "login", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.Builder(LoginWorker::class.java)
                    .addTag("login")
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
            )
        }
    }

    override fun doWork(): Result = try {
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            // With no signed-in user, the work fails rather than retries, so WorkManager does not
            // run it again.
            Result.failure()
        } else {
            val application = applicationContext as MainApplication
            // Read before saving, so that afterwards it shows whether this login switched
            // profiles.
            val oldProfileId = application.userDetails.getString("profile_id")
            // Blocks the worker thread until the token arrives; false allows Firebase to return a
            // cached token that is still valid.
            val token = Tasks.await(user.getIdToken(false)).token!!
            val response = application.datingService.login(token).execute()
            if (response.isSuccessful) {
                // A null body skips the save; onLoginChanged then sees the same profile id and
                // only reloads.
                response.body()?.save(application.userDetails)
                application.onLoginChanged(oldProfileId != application.userDetails.getString("profile_id"))
            }
            DatingService.resultForStatus(response.code())
        }
    } catch (t: Throwable) {
        Logger.recordException(t)
        Logger.logError("login", "Error", t)
        // Any exception, including a failed token fetch, is recorded and logged, and the work is
        // retried.
        Result.retry()
    }
}
