/*
 * Keeps one serialized snapshot in SharedPreferences. load decodes it, update rewrites it through
 * a transform, and clear wipes it. All three lock the object, so in this process a read, transform
 * and write cannot interleave with another write. Observers learn of writes from a counter, not
 * from the data itself.
 */
package app.fenvimex.data.sync

import android.content.Context

import app.fenvimex.data.api.Api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Caches the shared alarms and people as one stored snapshot.
 *
 * [changes] ticks on every write or clear so observers can recompute.
 */
object OwnerCache {

    private const val PREFS = "owner_cache"
    private const val SNAPSHOT = "snapshot"
    private val mutableChanges = MutableStateFlow(0)
    val changes: StateFlow<Int> = mutableChanges

    /**
     * A missing record and an undecodable one both give an empty snapshot, so callers never get
     * null.
     */
    @Synchronized fun load(context: Context): OwnerSnapshot =
        prefs(context).getString(SNAPSHOT, null)?.let { stored ->
            runCatching { Api.json.decodeFromString<OwnerSnapshot>(stored) }.getOrElse { OwnerSnapshot() }
        } ?: OwnerSnapshot()

    /**
     * apply() writes to disk later but updates the in-memory copy at once, so the next load
     * already sees this result.
     */
    @Synchronized fun update(context: Context, transform: (OwnerSnapshot) -> OwnerSnapshot) {
        val next = transform(load(context))
        prefs(context).edit()
            .putString(SNAPSHOT, Api.json.encodeToString(next))
            .apply()
        mutableChanges.update { it + 1 }
    }

    @Synchronized fun clear(context: Context) {
        prefs(context).edit().clear().apply()
        mutableChanges.update { it + 1 }
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(
        PREFS,
        Context.MODE_PRIVATE,
    )
}
