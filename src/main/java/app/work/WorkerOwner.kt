package app.work

import kotlinx.coroutines.CoroutineScope

/** The owner of the coroutine scope that workers run in. */
class WorkerOwner(val scope: CoroutineScope)
