/*
 * Runs a two-way sync of alarms between the local store and the server, one sync at a time. sync
 * pushes local deletions and edits, then reads the server snapshot and merges it into the store
 * through reconcile. It then cancels alarms that dropped out of the store, downloads or clears
 * each remaining alarm's clips, stores shared alarms and people in the owner cache, and rearms
 * every alarm. push runs before the snapshot is read so the snapshot already reflects the pushed
 * changes. refreshPeople updates only the cached people list and does not take the mutex.
 */
package app.fenvimex.data.sync

import android.content.Context
import app.fenvimex.alarm.AlarmEngine
import app.fenvimex.data.alarms.ClipFiles
import app.fenvimex.data.alarms.LocalAlarm
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.alarms.LocalClip
import app.fenvimex.data.alarms.LocalPerson
import app.fenvimex.data.api.Api
import app.fenvimex.data.api.AlarmBody
import app.fenvimex.data.api.ApiError
import app.fenvimex.data.api.OwnAlarm
import app.fenvimex.data.api.PersonChoice
import app.fenvimex.data.api.WakeMeApi
import app.fenvimex.log.EventLog
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.HttpException

object SyncRepository {
    /**
     * Calls to sync wait on this lock, so two syncs never interleave their store updates.
     */
    private val mutex = Mutex()

    suspend fun sync(context: Context) = mutex.withLock {
        withContext(Dispatchers.IO) {
            val api = Api.get(context)
            push(context, api)
            val snapshot = api.alarms()
            val merged = LocalAlarmStore.mutate(context) { current ->
                reconcile(context, current, snapshot.own)
            }
            // Alarms that did not survive the store update lose their schedule and clip files.
            val visibleIds = LocalAlarmStore.all(context).map { it.id }.toSet()
            merged.filterNot { it.id in visibleIds }.forEach {
                AlarmEngine.cancel(context, it.id)
                ClipFiles.deleteAlarm(context, it.id)
            }
            // Remote alarms are looked up by server id to pair each stored alarm with its playlist
            // state.
            val remote = snapshot.own.associateBy { it.id }
            for (alarm in LocalAlarmStore.all(context)) {
                // Alarms not yet created on the server, or missing from this snapshot, keep their
                // current clips.
                val serverId = alarm.serverId ?: continue
                val remoteAlarm = remote[serverId] ?: continue
                // With no ready clips on the server, the alarm's files are deleted and its clip
                // list becomes empty.
                val clips = if (remoteAlarm.readyClipsCount > 0) {
                    downloadPlaylist(context, api, alarm.id, remoteAlarm.id)
                } else {
                    ClipFiles.deleteAlarm(context, alarm.id)
                    emptyList()
                }
                LocalAlarmStore.update(context, alarm.id) { it.copy(clips = clips) }
            }
            val people = api.people().people
            OwnerCache.update(context) {
                OwnerSnapshot(shared = snapshot.shared, people = people)
            }
            val alarms = LocalAlarmStore.all(context)
            // Rearming waits until every clip list is written, so scheduling sees the final store.
            AlarmEngine.rearmAll(context, "синхронизация")
            EventLog.add(
                context,
                "синхронизация: будильников ${alarms.size}, записей ${alarms.sumOf { it.clips.size }}",
            )
        }
    }

    /**
     * Keeps the cached shared alarms and replaces only the people list.
     */
    suspend fun refreshPeople(context: Context) = withContext(Dispatchers.IO) {
        val people = Api.get(context).people().people
        OwnerCache.update(context) { it.copy(people = people) }
    }

    internal suspend fun push(context: Context, api: WakeMeApi) {
        // Deletions go first. A server id is cleared locally only after the server confirms it or
        // answers 404. Any other failure throws and leaves the remaining deletes and all edits for
        // the next sync.
        for (serverId in LocalAlarmStore.pendingDeletes(context)) {
            val response = api.deleteAlarm(serverId)
            // An alarm already gone on the server counts as deleted.
            if (!response.isSuccessful && response.code() != 404) throw HttpException(response)
            LocalAlarmStore.clearDeleted(context, serverId)
        }

        val pending = LocalAlarmStore.all(context).filter { it.hasLocalChanges }
        for (alarm in pending) {
            val created = try {
                send(api, alarm, alarm.people)
            } catch (error: HttpException) {
                // Only a 422 is retried. Any other HTTP error propagates and aborts the whole
                // sync.
                if (error.code() != 422) throw error
                EventLog.add(
                    context,
                    "сервер не принял будильник ${alarm.clock}: ${ApiError.message(error)}",
                )
                retryWithoutStalePeople(context, api, alarm)
            }
            // The revision comes from the copy that was sent, not from whatever the store holds
            // when the update runs.
            val revision = alarm.revision
            LocalAlarmStore.update(context, alarm.id) {
                // After a second 422, created is null, so only syncedRevision changes and the
                // server-side fields stay as they were.
                it.copy(syncedRevision = revision).let { updated ->
                    if (created == null) updated
                    else updated.copy(
                        serverId = created.id,
                        uuid = created.uuid,
                        readyClipsCount = created.readyClipsCount,
                    )
                }
            }
        }
    }

    /**
     * Resends the alarm using only people present in the owner cache. A repeated 422 yields null
     * instead of an exception.
     */
    private suspend fun retryWithoutStalePeople(
        context: Context,
        api: WakeMeApi,
        alarm: LocalAlarm,
    ): OwnAlarm? {
        // Keep only people the server still knows about.
        val available = OwnerCache.load(context).people.mapTo(mutableSetOf()) { it.id }
        // For example, if the alarm lists people 3 and 7 and the cache holds only 7, the request
        // carries person 7.
        val filtered = alarm.people.filter { it.id in available }
        return try {
            send(api, alarm, filtered)
        } catch (error: HttpException) {
            if (error.code() != 422) throw error
            null
        }
    }

    private suspend fun send(
        api: WakeMeApi,
        alarm: LocalAlarm,
        people: List<LocalPerson>,
    ): OwnAlarm {
        // Only the first chosen person is sent.
        val body = AlarmBody(
            time = alarm.clock,
            weekdays = alarm.weekdays,
            enabled = alarm.enabled,
            people = people.take(1).map { PersonChoice(it.id) },
        )
        // An empty uuid is sent as null on create.
        val uuid = alarm.uuid.ifEmpty { null }
        // An alarm without a server id is created. Otherwise it is updated.
        val serverId = alarm.serverId
            ?: return api.createAlarm(body.copy(uuid = uuid)).data

        return try {
            api.updateAlarm(serverId, body).data
        } catch (error: HttpException) {
            // The server lost the alarm: create it again.
            if (error.code() != 404) throw error
            // The create reuses the local uuid, so reconcile can still match the alarm by uuid.
            api.createAlarm(body.copy(uuid = uuid)).data
        }
    }

    /**
     * Merges the server list into the local list. Remote alarms with a pending delete are skipped.
     * Each remaining remote alarm is matched by server id first, then by a non-empty uuid. An
     * unmatched remote alarm gets a new local id. A matched alarm with local changes keeps its own
     * fields and takes only the server identity and clip count. Any other match takes the server's
     * values but keeps its local clips, trigger times and revisions.
     */
    internal fun reconcile(
        context: Context,
        local: List<LocalAlarm>,
        remote: List<OwnAlarm>,
    ): List<LocalAlarm> {
        val deleted = LocalAlarmStore.pendingDeletes(context)
        val matched = mutableSetOf<Long>()

        val merged = remote.filterNot { it.id in deleted }.map { remoteAlarm ->
            val current = local.firstOrNull { it.serverId == remoteAlarm.id }
                ?: local.firstOrNull { it.uuid.isNotEmpty() && it.uuid == remoteAlarm.uuid }
            current?.let { matched += it.id }
            if (current == null) {
                remoteAlarm.toLocal(LocalAlarmStore.newId(context))
            } else if (current.hasLocalChanges) {
                current.copy(
                    serverId = remoteAlarm.id,
                    uuid = remoteAlarm.uuid,
                    readyClipsCount = remoteAlarm.readyClipsCount,
                )
            } else {
                remoteAlarm.toLocal(current.id).copy(
                    clips = current.clips,
                    nextTriggerAt = current.nextTriggerAt,
                    lastFiredAt = current.lastFiredAt,
                    revision = current.revision,
                    syncedRevision = current.syncedRevision,
                )
            }
        }
        // Local alarms that have a server id but are absent from the snapshot are dropped here,
        // and sync then cancels them.
        val localOnly = local.filter { it.id !in matched && it.serverId == null }
        return merged + localOnly
    }

    /**
     * File names include the clip version, so a new version downloads a new file while an existing
     * file is reused. keepOnly then removes files no longer in the playlist.
     */
    internal suspend fun downloadPlaylist(
        context: Context,
        api: WakeMeApi,
        alarmId: Long,
        serverId: Long,
    ): List<LocalClip> {
        val clips = api.playlist(serverId).clips.map { clip ->
            val fileName = "clip-${clip.id}-${clip.version}.m4a"
            val target = ClipFiles.file(context, alarmId, fileName)
            if (!target.isFile) {
                // Download into a temporary file and move it in place once complete.
                val temporary = File(target.parentFile, "$fileName.part")
                api.download(clip.downloadUrl).use { body ->
                    runInterruptible {
                        temporary.outputStream().use { body.byteStream().copyTo(it) }
                    }
                }
                // A failed rename throws and aborts the sync before the clip list is stored.
                if (!temporary.renameTo(target)) {
                    throw IOException("не удалось сохранить запись ${clip.id}")
                }
                EventLog.add(
                    context,
                    "скачана запись ${clip.order} для будильника $alarmId",
                )
            }
            LocalClip(clip.id, clip.order, clip.from, clip.kind, clip.version, fileName)
        }
        ClipFiles.keepOnly(context, alarmId, clips.map { it.fileName }.toSet())
        return clips
    }

    private fun OwnAlarm.toLocal(localId: Long): LocalAlarm {
        // The time is split on the colon, so "07:30" gives hour 7 and minute 30.
        val parts = time.split(":").map { it.toInt() }
        return LocalAlarm(
            id = localId,
            serverId = id,
            uuid = uuid,
            hour = parts[0],
            minute = parts[1],
            weekdays = weekdays,
            enabled = enabled,
            people = people.map { LocalPerson(it.id, it.name) },
            readyClipsCount = readyClipsCount,
        )
    }
}
