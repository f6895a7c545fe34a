package app.fenvimex.data.alarms

import android.content.Context
import android.content.SharedPreferences
import app.fenvimex.data.DeviceStorage
import app.fenvimex.data.api.Api
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer

/**
 * On-device alarm store. Persisted as one kotlinx-serialization JSON blob in plain
 * SharedPreferences, written with commit().
 */
object LocalAlarmStore {
    private const val PREFS = "local_alarms"
    private const val ALARMS = "alarms"
    private const val NEXT_ID = "next_local_id"
    private const val DELETED = "deleted_server_ids"

    /** On-device ceiling for local alarms. */
    const val MAX_ALARMS = 5
    private val serializer = ListSerializer(LocalAlarm.serializer())
    /**
     * Only the change of value matters; each write increments it, so every write is seen as a new
     * value.
     */
    private val mutableChanges = MutableStateFlow(0)
    /** Bumps on every write so screens holding a snapshot can observe the store. */
    val changes: StateFlow<Int> = mutableChanges

    @Synchronized
    fun all(context: Context): List<LocalAlarm> {
        val raw = prefs(context).getString(ALARMS, null) ?: return emptyList()
        // An unreadable blob reads as no alarms, and the next write replaces it.
        val decoded = runCatching { Api.json.decodeFromString(serializer, raw) }.getOrDefault(emptyList())
        // Entries stored without a uuid or server id take their own id as server id.
        return decoded.map { a ->
            if (a.uuid.isEmpty() && a.serverId == null) a.copy(serverId = a.id) else a
        }
    }

    fun get(context: Context, alarmId: Long): LocalAlarm? = all(context).firstOrNull { it.id == alarmId }

    /**
     * Uses >=, so a list already over the ceiling still counts as full.
     */
    fun isFull(context: Context): Boolean = all(context).size >= MAX_ALARMS

    @Synchronized
    fun replaceAll(context: Context, alarms: List<LocalAlarm>) {
        prefs(context).edit().putString(ALARMS, Api.json.encodeToString(serializer, alarms)).commit()
        // Bumped after commit(), so observers that react by reading get the list just written.
        mutableChanges.update { it + 1 }
    }

    /** Read-modify-write of the whole list; returns the list as it was before [transform]. */
    @Synchronized
    fun mutate(context: Context, transform: (List<LocalAlarm>) -> List<LocalAlarm>): List<LocalAlarm> {
        // The locks are reentrant, so all() and replaceAll() run inside this one lock and the
        // read-modify-write is not interleaved.
        val current = all(context)
        replaceAll(context, transform(current))
        return current
    }

    @Synchronized
    fun update(context: Context, alarmId: Long, transform: (LocalAlarm) -> LocalAlarm): LocalAlarm? {
        var changed: LocalAlarm? = null
        // An unknown id still rewrites the unchanged list and bumps changes, but returns null.
        val updated = all(context).map {
            if (it.id == alarmId) transform(it).also { n -> changed = n } else it
        }
        replaceAll(context, updated)
        return changed
    }

    @Synchronized
    fun newId(context: Context): Long {
        // Derived from the stored ids too: a cleared counter must not reuse an id a stored
        // (higher-id) alarm still holds.
        val id = maxOf(
            prefs(context).getLong(NEXT_ID, 1L),
            (all(context).maxOfOrNull { it.id } ?: 0L) + 1,
        )
        // Counter 3 with a highest stored id of 7 gives id 8 and stores 9.
        prefs(context).edit().putLong(NEXT_ID, id + 1).commit()
        return id
    }

    // --- server ids of deleted alarms still waiting to be deleted on the server

    @Synchronized
    fun pendingDeletes(context: Context): Set<Long> =
        prefs(context).getStringSet(DELETED, null).orEmpty().mapNotNull { it.toLongOrNull() }.toSet()

    /**
     * A set, so marking the same server id twice keeps one entry.
     */
    @Synchronized
    fun markDeleted(context: Context, serverId: Long) = saveDeletes(context, pendingDeletes(context) + serverId)

    @Synchronized
    fun clearDeleted(context: Context, serverId: Long) = saveDeletes(context, pendingDeletes(context) - serverId)

    /** Removes all local alarms and pending deletions; the id counter is kept. */
    @Synchronized
    fun clear(context: Context) {
        // NEXT_ID stays, so ids issued before the clear are not handed out again.
        prefs(context).edit().remove(ALARMS).remove(DELETED).commit()
        mutableChanges.update { it + 1 }
    }

    private fun saveDeletes(context: Context, ids: Set<Long>) {
        prefs(context).edit().putStringSet(DELETED, ids.map { it.toString() }.toSet()).commit()
    }

    private fun prefs(context: Context): SharedPreferences = DeviceStorage.prefs(context, PREFS)
}
