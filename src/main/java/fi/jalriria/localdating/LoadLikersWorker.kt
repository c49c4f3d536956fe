/*
 * Downloads likers from the dating service and saves them to itemStore. buildRequest returns an
 * unqueued, network-constrained request tagged likers and loading_work_tag for the caller to
 * enqueue. doWork maps each returned entry with toLiker before inserting, derives the result from
 * the HTTP code, and asks for a retry when anything throws.
 */
package fi.jalriria.localdating

import android.content.Context

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters

class LoadLikersWorker(context: Context, params: WorkerParameters) : Worker(
    context,
    params
) {

    companion object {

        fun buildRequest(): OneTimeWorkRequest {
            return OneTimeWorkRequest
                .Builder(LoadLikersWorker::class.java)
                .addTag("likers")
                .addTag("loading_work_tag")
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
        }
    }

    override fun doWork(): Result {
        try {
            Logger.logDebug(tag = "likers", msg = "loading likers")
            val context = applicationContext as LocalDatingApplication
            val itemDao = context.itemStore

            val call = context.datingService.likers()
            val response = call.execute()
            if (response.isSuccessful) {
                // Non-2xx codes skip the insert and go straight to resultForStatus; an empty body
                // on success throws and is retried.
                val resp = response.body()!!
                Logger.logDebug(tag = "likers", msg = "likers $resp")
                itemDao.insertLikers(resp.map { it.toLiker() })
            }
            return DatingService.resultForStatus(response.code())
        } catch (t: Throwable) {
            Logger.recordException(t)
            Logger.logError(tag = "login", msg = "Error", throwable = t)
            return Result.retry()
        }
    }
}
