package app.fenvimex.data.alarms

import android.content.Context
import app.fenvimex.alarm.AlarmEngine
import app.fenvimex.data.sync.SyncWorker
import java.util.UUID

/**
 * Creates, changes and deletes local alarms. Every mutation re-arms (or cancels) the engine and
 * wakes the sync worker. [setEnabled] only flips the switch, [update] replaces the full settings.
 */
object AlarmEdits {
    /** Null when the local alarm ceiling is reached. */
    fun create(
        context: Context,
        hour: Int,
        minute: Int,
        weekdays: Int,
        people: List<LocalPerson>,
    ): LocalAlarm? {
        // The ceiling is LocalAlarmStore.MAX_ALARMS; nothing is stored, armed or synced when it is
        // reached.
        if (LocalAlarmStore.isFull(context)) return null
        // A new alarm starts enabled at revision 1; change() then raises the revision by one on
        // every edit.
        val alarm = LocalAlarm(
            id = LocalAlarmStore.newId(context),
            uuid = UUID.randomUUID().toString(),
            hour = hour,
            minute = minute,
            weekdays = weekdays,
            enabled = true,
            people = people,
            revision = 1,
        )
        LocalAlarmStore.mutate(context) { it + alarm }
        return applied(context, alarm)
    }

    fun update(
        context: Context,
        alarmId: Long,
        hour: Int,
        minute: Int,
        weekdays: Int,
        people: List<LocalPerson>,
    ): LocalAlarm? = change(context, alarmId) {
        // Unlike setEnabled, a full update always switches the alarm back on.
        it.copy(hour = hour, minute = minute, weekdays = weekdays, enabled = true, people = people)
    }

    /** The cheap toggle. Off ⇒ the alarm is cancelled; on ⇒ it is armed again. */
    fun setEnabled(context: Context, alarmId: Long, enabled: Boolean): LocalAlarm? =
        change(context, alarmId) { it.copy(enabled = enabled) }

    fun setPeople(context: Context, alarmId: Long, people: List<LocalPerson>): LocalAlarm? =
        change(context, alarmId) { it.copy(people = people) }

    /**
     * A synced alarm leaves its server id behind as a pending deletion, which the sync worker
     * picks up.
     */
    fun delete(context: Context, alarmId: Long) {
        val doomed = LocalAlarmStore.get(context, alarmId) ?: return
        // The pending deletion is recorded before the entry is removed, so a stop between the two
        // writes cannot lose the server id.
        AlarmEngine.cancel(context, alarmId)
        ClipFiles.deleteAlarm(context, alarmId)
        // An alarm that was never synced has no serverId and leaves nothing for the server.
        doomed.serverId?.let { LocalAlarmStore.markDeleted(context, it) }
        LocalAlarmStore.mutate(context) { all -> all.filterNot { it.id == alarmId } }
        SyncWorker.syncSoon(context)
    }

    private fun change(
        context: Context,
        alarmId: Long,
        transform: (LocalAlarm) -> LocalAlarm,
    ): LocalAlarm? {
        val updated = LocalAlarmStore.update(context, alarmId) {
            // The revision comes from the stored alarm, not from what transform returns, so each
            // change adds exactly one (3 becomes 4).
            transform(it).copy(revision = it.revision + 1)
        } ?: return null
        return applied(context, updated)
    }

    private fun applied(context: Context, alarm: LocalAlarm): LocalAlarm {
        // A disabled alarm is cancelled here, so setEnabled(false) needs no separate path.
        if (alarm.enabled) AlarmEngine.arm(context, alarm) else AlarmEngine.cancel(context, alarm.id)
        SyncWorker.syncSoon(context)
        return alarm
    }
}
