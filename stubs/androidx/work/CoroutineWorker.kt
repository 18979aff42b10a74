// Stand-in for androidx.work's CoroutineWorker (not served here): only what app.work calls.
package androidx.work

import androidx.concurrent.futures.ResolvableFuture

/**
 * Unlike the androidx.work class, this one takes no Context or WorkerParameters, and its doWork
 * returns Any? rather than Result.
 */
abstract class CoroutineWorker {
    val future: ResolvableFuture<Any?> = ResolvableFuture.create()

    abstract suspend fun doWork(): Any?
}
