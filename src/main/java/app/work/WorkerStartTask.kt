/*
 * Starts result collection for the worker in the owner's scope and returns without waiting for it.
 */
package app.work

import androidx.work.CoroutineWorker
import kotlinx.coroutines.launch

internal suspend fun startWorker(owner: WorkerOwner, worker: CoroutineWorker) {
    owner.scope.launch { collectWorkerResult(worker) }
}
