/*
 * Keeps the latest result of reading a source in a state flow and shares it with every collector
 * of data, a cold flow that runs updateState once per collector. Construction starts the first
 * read at once in the given scope, and collectors wait for it through loadPending. The first
 * collector launches one update job and the last one to leave cancels it. When the scope's job
 * ends, the cache turns Finished, which ends every collection.
 */
package app.datastore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

fun interface Source<out T> {
    suspend fun read(): T
}

/** The cache: Bug before the first read, then Ready or Failure; Finished once the scope ended. */
sealed class State<out T> {
    object Bug : State<Nothing>()
    class Failure(val failure: Throwable) : State<Nothing>()
    object Finished : State<Nothing>()
    class Ready<T>(val data: T) : State<T>()
}

/** Reads [source] again after each signal of [updates] while [data] is collected. */
class DataStoreImpl<T>(private val source: Source<T>, updates: Flow<*>, internal val scope: CoroutineScope) {
    internal class InitTask(val job: Job)
    internal class Coordinator(val updates: Flow<*>)
    internal class Cache<T>(val flow: MutableStateFlow<State<T>>)

    internal val cache = Cache<T>(MutableStateFlow(State.Bug))
    internal val coordinator = Coordinator(updates)
    internal val initTask = InitTask(scope.launch { onUpdate() })
    private var collectors = 0
    private var updateJob: Job? = null

    val data: Flow<T> = flow { updateState(this@DataStoreImpl, this) }

    init {
        // Reading job throws IllegalStateException when the scope's context holds no Job, so the
        // scope needs one; the handler runs on cancellation as well as normal completion.
        scope.coroutineContext.job.invokeOnCompletion { cache.flow.value = State.Finished }
    }

    internal suspend fun onUpdate() {
        cache.flow.value = try {
            State.Ready(collectSource(source) as T)
        } catch (e: Exception) {
            State.Failure(e)
        }
    }

    @Synchronized
    internal fun incrementCollector() {
        // Only the step from 0 to 1 launches a job and only the step from 1 to 0 cancels it;
        // synchronizing both keeps concurrent collectors from launching two.
        if (collectors++ == 0) updateJob = scope.launch { collectFlow(this@DataStoreImpl) }
    }

    @Synchronized
    internal fun decrementCollector() {
        if (--collectors == 0) updateJob?.cancel()
    }
}

internal suspend fun <T> loadPending(dataStore: DataStoreImpl<T>): State<T> {
    dataStore.initTask.job.join()
    return dataStore.cache.flow.value
}
