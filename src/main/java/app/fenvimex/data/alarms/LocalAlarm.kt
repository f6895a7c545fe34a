/*
 * Holds one alarm's local state as a serializable value: its time, weekday mask, people, clips,
 * trigger timestamps and the revision counters compared against the last synced revision.
 */
package app.fenvimex.data.alarms

import app.fenvimex.log.TimeText
import kotlinx.serialization.Serializable

@Serializable
data class LocalAlarm(
    val id: Long,
    val serverId: Long? = null,
    val uuid: String = "",
    val hour: Int,
    val minute: Int,
    val weekdays: Int,
    val enabled: Boolean,
    val people: List<LocalPerson> = emptyList(),
    val readyClipsCount: Int = 0,
    val clips: List<LocalClip> = emptyList(),
    val nextTriggerAt: Long? = null,
    val lastFiredAt: Long? = null,
    val revision: Int = 0,
    val syncedRevision: Int = 0
) {
    /**
     * Has no backing field, so it is recomputed from hour and minute on each read and is not
     * serialized.
     */
    val clock: String get() = TimeText.clock(hour, minute)

    // Not yet on the server, or edited since the last synced revision.
    val hasLocalChanges: Boolean get() = serverId == null || revision > syncedRevision
}
