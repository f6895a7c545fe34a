/*
 * Tests the local store's rules directly, with no UI. LocalAlarmStore caps the phone at five
 * alarms and never hands out the same id twice. RingHistory keeps the twenty latest rings together
 * with their own copies of clip files.
 */
package app.fenvimex

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.fenvimex.data.alarms.AlarmEdits
import app.fenvimex.data.alarms.ClipFiles
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.alarms.LocalClip
import app.fenvimex.data.api.ClipKind
import app.fenvimex.data.rings.RingHistory
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StoreRulesTest {
    @get:Rule val appRule = AppRule()
    private val app: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun thePhoneKeepsFiveAlarmsAndNeverReusesAnId() {
        // Mask 31 sets bits 0–4; going by WeekdaysTest (Wednesday is bit 2, Sunday bit 6), that is
        // Monday to Friday. The hours run from 6 to 10.
        repeat(5) { assertNotNull(AlarmEdits.create(app, 6 + it, 0, 31, emptyList())) }
        assertTrue(LocalAlarmStore.isFull(app))
        // A sixth create returns null and adds nothing.
        assertNull(AlarmEdits.create(app, 12, 0, 31, emptyList()))
        assertEquals(5, LocalAlarmStore.all(app).size)

        // Even after clear, the next id continues from the highest one ever used (for example 5
        // becomes 6) rather than starting over.
        val highest = LocalAlarmStore.all(app).maxOf { it.id }
        LocalAlarmStore.clear(app)
        assertEquals(highest + 1, AlarmEdits.create(app, 6, 0, 31, emptyList())!!.id)
    }

    @Test
    fun ringHistoryKeepsTheLatestTwentyRingsAndTheirClipFiles() {
        val clip = LocalClip(1, 1, "Петя", ClipKind.Voice, 1, "shared.m4a")
        ClipFiles.file(app, 1, clip.fileName).writeBytes(ByteArray(8))
        // The history keeps its own copy of the clip file, so deleting the alarm's files
        // afterwards does not affect the ring.
        RingHistory.add(app, 1, 1_000, listOf(clip))
        // The alarm's own copy goes; the next ring reuses the history's copy.
        ClipFiles.deleteAlarm(app, 1)
        RingHistory.add(app, 1, 2_000, listOf(clip))
        val latest = RingHistory.latestFor(app, 1)!!
        assertEquals(2_000L, latest.firedAt)
        assertTrue(RingHistory.file(app, latest, clip).isFile)

        // A clip whose file is missing is left out of the ring.
        RingHistory.add(app, 2, 3_000, listOf(LocalClip(2, 1, "Маша", ClipKind.Voice, 1, "missing.m4a")))
        assertTrue(RingHistory.latestFor(app, 2)!!.clips.isEmpty())

        // Twenty newer rings push alarm 1's out, and its clip file with them.
        repeat(20) { RingHistory.add(app, 3, 4_000L + it, emptyList()) }
        assertEquals(20, RingHistory.all(app).size)
        assertNull(RingHistory.latestFor(app, 1))
        assertFalse(RingHistory.file(app, latest, clip).isFile)
    }
}
