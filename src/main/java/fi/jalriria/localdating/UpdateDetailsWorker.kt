/*
 * Pushes the locally edited profile and search settings to the server and then reloads offers.
 * DetailsScheduler.enqueue replaces any queued update with a network-constrained request. doWork
 * uploads pending profile images first, gathers the valid image ids, reads the other fields from
 * userDetails and sends them in one datingService.update call. On success it saves the returned
 * profile, clears the local change markers, drops non-guide offers and returns the result of
 * LoadOffersWorker.loadOffers.
 */
package fi.jalriria.localdating

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ui.isAlphanumeric
import androidx.work.Constraints
import androidx.work.WorkManager

class UpdateDetailsWorker(context: Context, parameters: WorkerParameters): Worker(context, parameters) {
    companion object DetailsScheduler {
        fun enqueue() {
            AppLog.logDebug("update", "enqueuing a update work")
            val instance = WorkManager.getInstance()
            instance.cancelAllWorkByTag("update")
            instance.enqueue(buildWorkRequest())
        }

        private fun buildWorkRequest(): OneTimeWorkRequest {
            val builder = OneTimeWorkRequest.Builder(UpdateDetailsWorker::class.java)
            builder.addTag("update")
            builder.addTag("loading_work_tag")
            builder.setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            return builder.build()
        }
    }

    override fun doWork() : ListenableWorker.Result {
        try {
            val application = applicationContext as MainApplication
            // upload profile images if needed
            if (true != application.uploadProfileImages()) {
                AppLog.logDebug("update", "updateDetails image upload failed")
                return ListenableWorker.Result.failure()
            }
            AppLog.logDebug("update", "updateDetails images are uploaded")

            val userDetails = application.userDetails

            val imagesCandidateString = userDetails.getCandidateList("profile_images_candidates")
            val images = arrayListOf<String>()
            // Keeps candidates marked valid whose image id is alphanumeric; for example valid
            // "abc123", valid "a/b" and invalid "def" leave only "abc123", giving imageCsv
            // "abc123".
            imagesCandidateString?.filter { it.valid == true && it.image?.isAlphanumeric() == true }
            ?.forEach {
                it.image?.let { image ->
                        images.add(image)
                    }
            }

            AppLog.logDebug("update", "updateDetails updating profile $images")
            val datingService = application.datingService
            val ageMin = userDetails.getInt("age_range_min")
            val ageMax = userDetails.getInt("age_range_max")
            val maxDistance = userDetails.getFloat("distance_max")
            // Each boolean picks one of two Gender values and the server receives its ordinal, so
            // false means FEMALE.
            val interestedIn = if (userDetails.getBoolean("interested_in_man")) {
                Gender.MALE
            } else {
                Gender.FEMALE
            }
            // A missing name throws here and the catch turns it into a retry.
            val name = userDetails.getString("name")!!
            val ts = MainApplication.DATE_FORMAT.format(userDetails.getDate("birth_date"))
            val gender = if (userDetails.getBoolean("is_man")) {
                Gender.MALE
            } else {
                Gender.FEMALE
            }
            val email = userDetails.getString("email") ?: ""
            val acceptEmail = userDetails.getBoolean("accept_email")
            val imageCsv = images.joinToString(",")
            val description = userDetails.getString("description") ?: ""
            val call = datingService.update(
                ageMin,
                ageMax,
                maxDistance,
                interestedIn.ordinal,
                name,
                ts,
                gender.ordinal,
                email,
                acceptEmail,
                imageCsv,
                description,
                true
            )
            val response = call.execute()
            AppLog.logDebug("update", "updateDetails worker success: ${response.isSuccessful}")
            if (response.isSuccessful) {
                // A successful response with no body also throws and ends in retry.
                val body = response.body()!!
                AppLog.logDebug("update", "updateDetails $body")
                userDetails.remove("local_profile_image")
                body.save(userDetails)
                userDetails.putBoolean("user_settings_changed", false)

                // clear current offers, except guide offers
                application.itemStore.offersSnapshot.forEach {
                    if (it.offerCause != OfferCause.GUIDE.ordinal) {
                        application.itemStore.deleteOffer(it)
                    }
                }
                // The worker's result is that of the offer reload, so a failed reload fails this
                // work even though the profile was already saved.
                return LoadOffersWorker.loadOffers(application)
            } else {
                AppLog.logDebug("update", "updateDetails ${response.code()}")
                return DatingService.resultForStatus(response.code())
            }
        } catch (throwable: Throwable) {
            AppLog.recordException(throwable)
            AppLog.logError("login", "Error", throwable)
        }
        // Reached only after an exception; retrying repeats the image upload step and the update
        // call.
        return ListenableWorker.Result.retry()
    }
}
