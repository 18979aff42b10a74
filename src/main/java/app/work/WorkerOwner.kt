/*
 * Carries a coroutine scope; the tests pass one to startWorker.
 */
package app.work

import kotlinx.coroutines.CoroutineScope

class WorkerOwner(val scope: CoroutineScope)
