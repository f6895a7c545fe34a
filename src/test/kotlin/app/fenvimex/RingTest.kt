/*
 * Runs RingService under Robolectric for alarms built with AlarmEdits and local clip files. The
 * tests then read the single notification it posts, the stored alarm and RingHistory.
 * ShadowMediaPlayer reports every clip as one second long, so advancing the main looper steps
 * through the clips in a predictable way.
 */
package app.fenvimex

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.fenvimex.alarm.RingService
import app.fenvimex.data.alarms.AlarmEdits
import app.fenvimex.data.alarms.ClipFiles
import app.fenvimex.data.alarms.LocalAlarm
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.alarms.LocalClip
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.data.api.ClipKind
import app.fenvimex.data.rings.RingHistory
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(AndroidJUnit4::class)
class RingTest {
    @get:Rule val appRule = AppRule()

    @Before
    fun everyClipLastsASecond() {
        // Every clip reports a 1,000 ms duration, which is what the 1,100 ms idle below is sized
        // against.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
    }

    /** An alarm whose clips from [people] are on the phone. */
    private fun alarmWithClips(weekdays: Int, vararg people: String): LocalAlarm {
        // This always creates a 7:00 alarm; the clips are added afterwards through
        // LocalAlarmStore.update.
        val alarm = AlarmEdits.create(appRule.app, 7, 0, weekdays, emptyList())!!
        // Clip i comes from people[i] and is stored in file clip-i.m4a. Each gets a 16-byte file
        // so that it counts as present.
        val clips = people.mapIndexed { i, from -> LocalClip(i + 1L, i + 1, from, ClipKind.Voice, 1, "clip-$i.m4a") }
        clips.forEach { ClipFiles.file(appRule.app, alarm.id, it.fileName).writeBytes(ByteArray(16)) }
        return LocalAlarmStore.update(appRule.app, alarm.id) { it.copy(clips = clips) }!!
    }

    /**
     * Starts the service with startId 1 for the given alarm id. The controller is returned so that
     * a later command can reach the same instance.
     */
    private fun ring(alarm: LocalAlarm) = Robolectric.buildService(
        RingService::class.java,
        Intent(appRule.app, RingService::class.java).putExtra(RingService.EXTRA_ALARM_ID, alarm.id),
    ).create().startCommand(0, 1)

    /**
     * single() fails unless exactly one notification has been posted.
     */
    private fun notificationText(): String? = shadowOf(appRule.app.getSystemService(NotificationManager::class.java))
        .allNotifications.single().extras.getString(NotificationCompat.EXTRA_TEXT)

    @Test
    fun aOneOffAlarmPlaysItsClipsInOrderIsKeptAndSwitchesOff() {
        val alarm = alarmWithClips(Weekdays.ONCE, "Петя", "Маша")
        val service = ring(alarm)
        assertEquals("Запись 1 из 2 — Петя", notificationText())
        // 1,100 ms is past the first clip's 1,000 ms, so playback has moved on to the second clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
        assertEquals("Запись 2 из 2 — Маша", notificationText())

        // The ring is recorded with its clips in playing order.
        assertEquals(listOf("Петя", "Маша"), RingHistory.latestFor(appRule.app, alarm.id)!!.clips.map { it.from })
        val after = LocalAlarmStore.get(appRule.app, alarm.id)!!
        assertNotNull(after.lastFiredAt)
        // A ONCE alarm has lastFiredAt set and is switched off after it fires.
        assertFalse(after.enabled)

        // The notification's stop action ends the ring.
        val stop = shadowOf(shadowOf(appRule.app.getSystemService(NotificationManager::class.java))
            .allNotifications.single().actions.single().actionIntent).savedIntent
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun aRepeatingAlarmWithoutClipsLoopsTheToneAndStaysArmed() {
        // With no people there are no clips, so the ring plays the tone instead.
        val alarm = alarmWithClips(Weekdays.EVERY_DAY)
        ring(alarm)
        assertEquals("Звонит будильник", notificationText())
        val after = LocalAlarmStore.get(appRule.app, alarm.id)!!
        assertTrue(after.enabled)
        // A repeating alarm stays enabled, and it is rescheduled to a time later than now.
        assertTrue(after.nextTriggerAt!! > System.currentTimeMillis())
        assertTrue(RingHistory.latestFor(appRule.app, alarm.id)!!.clips.isEmpty())
    }
}
