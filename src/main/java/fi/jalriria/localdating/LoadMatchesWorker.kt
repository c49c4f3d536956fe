package fi.jalriria.localdating

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Loads the matches newer than the newest stored one into the database.
 */
class LoadMatchesWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        /**
         * "loading_work_tag" is shared by every load worker, so one tag reaches them all; the work
         * waits for a network.
         */
        fun buildRequest(): OneTimeWorkRequest = OneTimeWorkRequest
            .Builder(LoadMatchesWorker::class.java)
            .addTag("matches")
            .addTag("loading_work_tag")
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()

        /**
         * Stores the matches that answers and pushes bring. Each new one opens the new-match
         * screen, unless the user made it by hand (isManualGesture).
         */
        fun loadMatches(
            application: MainApplication,
            responses: List<MatchResponse>,
            order: SortOrder,
            isManualGesture: Boolean = false
        ) {
            // The activity is looked up for each new match, so a screen opened meanwhile is used.
            application.itemStore.insertMatches(responses.map { it.toMatch(fetchType = order) }) { match ->
                val activity = application.activityProvider.activity as? MainActivity
                // The callback may run off the main thread, so the screen is opened on the UI
                // thread; it is skipped when no MainActivity is in front.
                if (!isManualGesture && activity != null) activity.runOnUiThread { activity.showMatchDetail(match.id) }
            }
        }

        /**
         * Stores at once through loadMatches; no work request is queued.
         */
        fun enqueue(application: MainApplication, responses: List<MatchResponse>, order: SortOrder, isManualGesture: Boolean = false) =
            loadMatches(application, responses, order, isManualGesture)
    }

    override fun doWork(): Result = try {
        val application = applicationContext as MainApplication
        // With no match stored, after is null.
        val after = application.itemStore.getLatestMatch()?.createdAt?.let { MainApplication.DATE_FORMAT.format(it) }
        val response = application.datingService.matches(after).execute()
        // a sync of the matches stores them without opening any screen
        if (response.isSuccessful) application.itemStore.insertMatches(response.body()!!.map { it.toMatch(fetchType = SortOrder.IN_ORDER) }) {}
        DatingService.resultForStatus(response.code())
    } catch (t: Throwable) {
        Logger.recordException(t)
        Logger.logError("matches", "Error", t)
        // Any error, including a null body, is logged and the work retried.
        Result.retry()
    }
}
