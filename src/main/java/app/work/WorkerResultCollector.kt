package app.work

import androidx.work.CoroutineWorker

/**
 * Task to collect result and update the sort-of-future [CoroutineWorker]
 */
internal suspend fun collectWorkerResult(worker: CoroutineWorker) {
    val future = worker.future
    // Any throwable from doWork, cancellation included, completes the future exceptionally instead
    // of propagating.
    try {
        val result = worker.doWork()
        future.set(result)
    } catch (e: Throwable) {
        future.setException(e)
    }
}
