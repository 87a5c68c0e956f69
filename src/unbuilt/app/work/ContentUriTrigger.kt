/*
 * Value type that pairs a content Uri with whether its descendants count. equals and hashCode both
 * use both fields, so equal triggers collide correctly as set or map keys.
 */
package app.work

import android.net.Uri

class ContentUriTrigger(val uri: Uri, val notifyForDescendants: Boolean) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as ContentUriTrigger

    return uri == other.uri && notifyForDescendants == other.notifyForDescendants
  }

  override fun hashCode(): Int {
    var result = uri.hashCode()
    result = 31 * result + notifyForDescendants.hashCode()
    return result
  }
}
