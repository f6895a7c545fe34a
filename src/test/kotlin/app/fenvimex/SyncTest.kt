/*
 * Runs a full round of SyncRepository.sync against the test server. Two alarms are pushed, an
 * invitation on one of them is answered for Петя, then that alarm is edited and the other deleted.
 * A final sync has to push both changes and download the clip and the people list into the local
 * store and OwnerCache.
 */
package app.fenvimex

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.fenvimex.data.alarms.AlarmEdits
import app.fenvimex.data.alarms.ClipFiles
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.data.sync.OwnerCache
import app.fenvimex.data.sync.SyncRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SyncTest {
    @get:Rule val appRule = AppRule()

    @Test
    fun syncPushesEditsAndDeletesThenDownloadsClipsAndPeople() {
        val app = appRule.app
        val token = appRule.signIn("Аня")
        val kept = AlarmEdits.create(app, 7, 0, Weekdays.WORKDAYS, emptyList())!!
        val dropped = AlarmEdits.create(app, 8, 0, Weekdays.WORKDAYS, emptyList())!!
        // The first sync gives both alarms server ids, which the invitation below needs.
        runBlocking { SyncRepository.sync(app) }
        val serverId = LocalAlarmStore.get(app, kept.id)!!.serverId!!
        // The invitation's code is passed to appRule.recordFor for Петя; later checks expect a
        // clip from Петя on this alarm.
        appRule.recordFor(runBlocking { appRule.api(token).createInvitation(serverId) }.code, "Петя")
        runBlocking { SyncRepository.sync(app) }

        // The current people are passed back in so that the edit keeps Петя.
        AlarmEdits.update(app, kept.id, 7, 15, Weekdays.WORKDAYS, LocalAlarmStore.get(app, kept.id)!!.people)
        AlarmEdits.delete(app, dropped.id)
        runBlocking { SyncRepository.sync(app) }

        val onServer = runBlocking { appRule.api(token).alarms() }.own.single()
        assertEquals("07:15", onServer.time)
        assertEquals(listOf("Петя"), onServer.people.map { it.name })
        val local = LocalAlarmStore.all(app).single()
        assertEquals("Петя", local.clips.single().from)
        // The clip file is checked to be stored locally with the expected size.
        assertEquals(64L, ClipFiles.file(app, local.id, local.clips.single().fileName).length())
        assertEquals(listOf("Петя"), OwnerCache.load(app).people.map { it.name })
        // The delete of the dropped alarm has been sent, so nothing is left pending.
        assertTrue(LocalAlarmStore.pendingDeletes(app).isEmpty())
    }
}
