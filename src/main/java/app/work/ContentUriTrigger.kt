/*
 * Holds a content URI and a flag for whether its descendants count. Equality and hashing both
 * depend on exactly these two values, so equal triggers always produce equal hash codes.
 */
package app.work

import android.net.Uri

class ContentUriTrigger(
    val includeDescendants: Boolean,
    val uri: Uri
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ContentUriTrigger
        if (uri != other.uri) return false
        return includeDescendants == other.includeDescendants
    }

    override fun hashCode(): Int {
        return uri.hashCode() * 31 + includeDescendants.hashCode()
    }
}
