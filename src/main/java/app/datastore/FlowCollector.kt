/*
 * Waits for the store's init job to finish, then calls onUpdate for each conflated coordinator
 * update.
 */
package app.datastore

import kotlinx.coroutines.flow.conflate

/**
 * Collect the underlying flow
 */
internal suspend fun collectFlow(dataStore: DataStoreImpl<*>) {
    dataStore.initTask.job.join()
    dataStore.coordinator.updates.conflate().collect { dataStore.onUpdate() }
}
