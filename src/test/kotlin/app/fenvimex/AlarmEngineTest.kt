/*
 * Follows one alarm through the scheduling engine. Creating it arms two system alarms. The earlier
 * one, five minutes before the ring, triggers a sync. After both are cancelled, a boot broadcast
 * arms them again, and disabling the alarm removes them. The trigger times are checked against
 * Weekdays.nextOccurrence and the shadow AlarmManager's list.
 */
package app.fenvimex

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.fenvimex.data.alarms.AlarmEdits
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.log.EventLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AlarmEngineTest {
    @get:Rule val appRule = AppRule()

    @Test
    fun anAlarmRingsOnTimeSyncsBeforeAndIsReArmedAfterABoot() {
        val app = appRule.app
        appRule.signIn()
        val manager = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = AlarmEdits.create(app, 6, 45, Weekdays.EVERY_DAY, emptyList())!!
        val at = LocalAlarmStore.get(app, alarm.id)!!.nextTriggerAt!!
        val expected = Weekdays.nextOccurrence(6, 45, Weekdays.EVERY_DAY, System.currentTimeMillis())
        assertEquals(expected, at)
        // Each alarm has a presync alarm 5 × 60_000 ms before the ring plus the ring itself; a
        // ring at T gives triggers T − 300_000 and T.
        assertEquals(listOf(at - 5 * 60_000, at), manager.scheduledAlarms.map { it.triggerAtTime }.sorted())

        // The presync alarm goes off: the receiver syncs, which gives the alarm its server id.
        manager.scheduledAlarms.minBy { it.triggerAtTime }.operation!!.send()
        // The sync finishes asynchronously, so the main looper is idled until the server id
        // arrives or ten seconds pass.
        idleMainLooperUntil(10_000) { LocalAlarmStore.get(app, alarm.id)!!.serverId != null }
        assertNotNull(LocalAlarmStore.get(app, alarm.id)!!.serverId)

        // A reboot forgets every alarm; the boot broadcast arms them again.
        manager.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation!!) }
        assertTrue(manager.scheduledAlarms.isEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Runs the boot receiver queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, manager.scheduledAlarms.size)
        // The re-arming is logged; one of the last five EventLog entries must mention a reboot.
        assertTrue(EventLog.read(app, 5).any { "перезагрузка" in it })

        AlarmEdits.setEnabled(app, alarm.id, false)
        // Disabling cancels both the presync alarm and the ring.
        assertTrue(manager.scheduledAlarms.isEmpty())
    }
}
