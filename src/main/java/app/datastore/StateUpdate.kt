/*
 * Builds the data flow of a store. It waits for the first read, then emits that value or throws
 * its failure, and then follows the cache for newer values until the scope finishes. A store that
 * is already Finished gives an empty flow, and a Failure at any point ends collection with that
 * same exception.
 */
package app.datastore

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

internal suspend fun <T> updateState(dataStore: DataStoreImpl<T>, collector: FlowCollector<T>) {
    // The pending load runs in the store's scope context, not the caller's, and its outcome
    // decides whether anything is emitted at all.
    val state = withContext(dataStore.scope.coroutineContext) { loadPending(dataStore) }
    when (state) {
        is State.Bug -> throw IllegalStateException(
            "This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542"
        )
        is State.Failure -> throw state.failure
        is State.Finished -> return
        is State.Ready -> {
            // Emit the current value first.
            collector.emit(state.data)
        }
    }

    // Then emit the later states of the cache until it is finished
    val cacheFlow = dataStore.cache.flow
    // The collector count rises when collection starts and falls in onCompletion, which also runs
    // on failure or cancellation, so it stays balanced.
    val chain = cacheFlow
        .onStart { dataStore.incrementCollector() }
        .takeWhile { it !is State.Finished }
        .dropWhile { it === state }
        .map {
            when (it) {
                is State.Ready -> it.data
                is State.Failure -> throw it.failure
                else -> throw IllegalStateException(
                    "This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542"
                )
            }
        }
        .onCompletion { dataStore.decrementCollector() }
    collector.emitAll(chain)
}
