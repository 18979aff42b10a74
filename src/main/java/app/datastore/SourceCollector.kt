/*
 * Suspends until the source's read returns, then hands back its value unchanged.
 */
package app.datastore

internal suspend fun collectSource(source: Source<Any?>): Any? {
    return source.read()
}
