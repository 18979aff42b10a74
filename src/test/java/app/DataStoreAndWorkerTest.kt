/*
 * Checks the data store's flow and the worker and trigger helpers under Robolectric. The store
 * tests count source reads and end the store's scope to see what collectors receive. The worker
 * tests run a CoroutineWorker through startWorker and read its future.
 */
package app

import android.net.Uri
import app.datastore.DataStoreImpl
import app.datastore.Source
import app.work.ContentUriTrigger
import app.work.WorkerOwner
import app.work.startWorker
import androidx.work.CoroutineWorker
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoreAndWorkerTest {
    @Test
    fun storeGivesTheCurrentValueThenEachNewerOneWhileCollected() = runBlocking {
        val reads = AtomicInteger()
        // The channel is conflated, so send never suspends and the signal queued before
        // construction waits for the store to take it; the test expects that signal to cause the
        // second read.
        val updates = Channel<Unit>(Channel.CONFLATED)
        updates.send(Unit)
        val store = DataStoreImpl(Source { reads.incrementAndGet() }, updates.receiveAsFlow(), CoroutineScope(Job()))
        assertEquals(listOf(1, 2), store.data.take(2).toList())
        // The last collector has left: a later signal is not followed.
        updates.send(Unit)
        // This gives a still-running update job time to make a third read, which the assertion
        // rules out.
        delay(300)
        assertEquals(2, reads.get())
    }

    @Test
    fun storePassesAFailedReadOnUnchangedAndCompletesWhenItsScopeEnds() = runBlocking {
        val failure = IOException("unreadable")
        val failing = DataStoreImpl<String>(Source { throw failure }, emptyFlow<Unit>(), CoroutineScope(Job()))
        // The failure comes back as the same instance, not wrapped.
        assertSame(failure, runCatching { failing.data.first() }.exceptionOrNull())
        val scope = CoroutineScope(Job())
        val store = DataStoreImpl(Source { "stored" }, emptyFlow<Unit>(), scope)
        // Cancelling in onEach ends the scope right after the first value, so the cache turns
        // Finished and the flow completes. withTimeout fails the test instead of letting it hang.
        assertEquals(listOf("stored"), withTimeout(5000) { store.data.onEach { scope.cancel() }.toList() })
    }

    private fun resultOf(work: suspend () -> Any?): Any? {
        val worker = object : CoroutineWorker() {
            override suspend fun doWork() = work()
        }
        runBlocking { startWorker(WorkerOwner(CoroutineScope(Job())), worker) }
        // This waits at most 5 seconds. A failed future throws ExecutionException with the thrown
        // exception as its cause.
        return worker.future.get(5, SECONDS)
    }

    @Test
    fun workerFutureEndsWithTheResultOrWhatDoWorkThrew() {
        assertEquals("done", resultOf { "done" })
        val failure = IllegalStateException("broken")
        assertSame(failure, assertThrows(ExecutionException::class.java) { resultOf { throw failure } }.cause)
    }

    @Test
    fun triggersAreEqualWhenUriAndFlagMatch() {
        val trigger = ContentUriTrigger(true, Uri.parse("content://media/images"))
        val same = ContentUriTrigger(true, Uri.parse("content://media/images"))
        assertEquals(trigger, same)
        assertEquals(trigger.hashCode(), same.hashCode())
        assertNotEquals(trigger, ContentUriTrigger(false, trigger.uri))
        assertNotEquals(trigger, ContentUriTrigger(true, Uri.parse("content://media/video")))
    }
}
