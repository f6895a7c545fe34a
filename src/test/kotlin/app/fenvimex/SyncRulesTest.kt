/*
 * Pins down SyncRepository's rules. sync pushes local changes, clears pending deletes that the
 * server no longer knows, retries an alarm the server rejected without its people, and recreates
 * an edited alarm that the server lost. reconcile merges stored alarms with the server's list,
 * matching by server id first and then by uuid.
 */
package app.fenvimex

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.fenvimex.data.alarms.AlarmEdits
import app.fenvimex.data.alarms.LocalAlarm
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.alarms.LocalClip
import app.fenvimex.data.alarms.LocalPerson
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.data.api.ClipKind
import app.fenvimex.data.api.OwnAlarm
import app.fenvimex.data.sync.SyncRepository
import app.fenvimex.log.EventLog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SyncRulesTest {
    @get:Rule val appRule = AppRule()
    private val app get() = appRule.app

    @Test
    fun pushClearsDeletesTheServerHasLostAndRetriesWithoutStalePeople() {
        val token = appRule.signIn()
        // Server id 404 is a pending delete that the server does not have, and sync must still
        // clear it.
        LocalAlarmStore.markDeleted(app, 404L)
        // Person 77 is unknown to the server, which is why the alarm is rejected; it is then sent
        // again with no people, and the rejection is logged.
        val alarm = AlarmEdits.create(app, 7, 0, Weekdays.WORKDAYS, listOf(LocalPerson(77, "Бывший")))!!
        runBlocking { SyncRepository.sync(app) }

        assertTrue(LocalAlarmStore.pendingDeletes(app).isEmpty())
        val onServer = runBlocking { appRule.api(token).alarms() }.own.single()
        assertTrue(onServer.people.isEmpty())
        // The local alarm takes the id the server assigned.
        assertEquals(onServer.id, LocalAlarmStore.get(app, alarm.id)!!.serverId)
        assertTrue(EventLog.read(app, 20).any { "сервер не принял будильник 07:00" in it })
    }

    @Test
    fun anEditOfAnAlarmTheServerLostCreatesItAgain() {
        val token = appRule.signIn()
        val alarm = AlarmEdits.create(app, 7, 0, Weekdays.WORKDAYS, emptyList())!!
        runBlocking { SyncRepository.sync(app) }
        val lost = LocalAlarmStore.get(app, alarm.id)!!.serverId!!
        // The alarm is deleted on the server without the phone knowing about it.
        runBlocking { appRule.api(token).deleteAlarm(lost) }

        // Editing the lost alarm makes the next sync create it again under a new server id, which
        // is then stored locally.
        AlarmEdits.update(app, alarm.id, 7, 30, Weekdays.WORKDAYS, emptyList())
        runBlocking { SyncRepository.sync(app) }
        val again = runBlocking { appRule.api(token).alarms() }.own.single()
        assertEquals("07:30", again.time)
        assertNotEquals(lost, again.id)
        assertEquals(again.id, LocalAlarmStore.get(app, alarm.id)!!.serverId)
    }

    @Test
    fun reconcileMatchesByServerIdOrUuidKeepsLocalChangesAndDropsWhatTheServerLost() {
        // revision equals syncedRevision in these fixtures, so none of them counts as locally
        // edited.
        fun local(id: Long, serverId: Long?, uuid: String, hour: Int) =
            LocalAlarm(id = id, serverId = serverId, uuid = uuid, hour = hour, minute = 0, weekdays = 31,
                enabled = true, revision = 1, syncedRevision = 1)
        fun remote(id: Long, uuid: String, time: String) =
            OwnAlarm(id = id, uuid = uuid, time = time, weekdays = 31, enabled = true)
        val clip = LocalClip(1, 1, "Петя", ClipKind.Voice, 1, "clip.m4a")
        // There are four cases: synced matches server id 10, unsent matches only by uuid "b", lost
        // has server id 30 which the server no longer lists, and fresh matches nothing.
        val synced = local(1, 10, "a", 6).copy(clips = listOf(clip))
        val unsent = local(2, null, "b", 8)
        val lost = local(3, 30, "c", 9)
        val fresh = local(4, null, "d", 10)
        // Server id 50 is pending deletion, so remote alarm 50 must not be brought back.
        LocalAlarmStore.markDeleted(app, 50)
        // Sync reconciles the stored list.
        LocalAlarmStore.replaceAll(app, listOf(synced, unsent, lost, fresh))

        val merged = SyncRepository.reconcile(
            app,
            LocalAlarmStore.all(app),
            listOf(remote(10, "a", "06:45"), remote(20, "b", "08:15"), remote(50, "e", "11:00"), remote(60, "f", "12:00")),
        )
        // Keying by serverId puts the one alarm without a server id under the null key.
        val byServer = merged.associateBy { it.serverId }
        // The server's fields win, the phone's clips stay.
        assertEquals(45, byServer[10]!!.minute)
        assertEquals(listOf(clip), byServer[10]!!.clips)
        // Matched by uuid: it gets the server id and keeps its own unsent time.
        assertEquals(2L to 0, byServer[20]!!.id to byServer[20]!!.minute)
        // A new alarm from the server gets a fresh local id; a pending delete stays away.
        assertTrue(byServer[60]!!.id > 4)
        // Server id 30 (lost) is dropped and 50 is not brought back.
        assertEquals(setOf(10L, 20L, 60L, null), byServer.keys)
        assertEquals(listOf(4L), merged.filter { it.serverId == null }.map { it.id })
    }
}
