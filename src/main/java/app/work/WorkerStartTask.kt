package app.work

import androidx.work.CoroutineWorker

private suspend fun startWorker(owner: WorkerOwner, worker: CoroutineWorker) {
    throw IllegalStateException("Not implemented")
}
