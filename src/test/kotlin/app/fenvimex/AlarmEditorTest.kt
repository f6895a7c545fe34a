/*
 * Drives the alarm editor through the UI and checks what a save leaves behind: the stored alarm,
 * the system alarm clock and a queued sync. It also checks that delete removes the alarm and the
 * alarm clock. A second test adds alarms behind the open editor to check that the five-alarm limit
 * is applied when saving.
 */
package app.fenvimex

import android.app.AlarmManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import app.fenvimex.data.alarms.AlarmEdits
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.alarms.Weekdays
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AlarmEditorTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Being a getter, it asks the current test's Application each time.
     */
    private val alarmManager get() = appRule.app.getSystemService(AlarmManager::class.java)

    @Test
    fun createEditAndDeleteAnAlarm() {
        appRule.signIn()
        appRule.launch()
        compose.onNodeWithContentDescription("Новый будильник").performClick()
        // A new alarm starts at 07:00.
        compose.onNodeWithText("07:00").assertExists()
        compose.onNodeWithText("сб").performClick()
        compose.onNodeWithText("Сохранить будильник").performScrollTo().performClick()
        compose.await("Изменить будильник")

        val created = LocalAlarmStore.all(appRule.app).single()
        // Tapping сб sets bit 5 on top of the workdays preset.
        assertEquals(Weekdays.WORKDAYS or (1 shl 5), created.weekdays)
        // Saving arms the system alarm clock for the stored next trigger time.
        assertEquals(created.nextTriggerAt, alarmManager.nextAlarmClock.triggerTime)
        // Saving also queues the unique work named sync-soon.
        val sync = WorkManager.getInstance(appRule.app).getWorkInfosForUniqueWork("sync-soon").get()
        assertTrue(sync.isNotEmpty())

        compose.onNodeWithText("Изменить будильник").performScrollTo().performClick()
        compose.onNodeWithText("Удалить будильник").performScrollTo().performClick()
        // Confirms in the dialog.
        compose.onNodeWithText("Удалить").performClick()
        compose.await("Здесь будет ваш первый")
        assertTrue(LocalAlarmStore.all(appRule.app).isEmpty())
        // Deleting the only alarm leaves no alarm clock set.
        assertNull(alarmManager.nextAlarmClock)
    }

    @Test
    fun theSixthAlarmIsRefusedWithAMessage() {
        appRule.signIn()
        appRule.launch()
        compose.onNodeWithContentDescription("Новый будильник").performClick()
        // Five alarms appear while the editor is open (another screen, a sync).
        repeat(5) { AlarmEdits.create(appRule.app, 6 + it, 0, Weekdays.WORKDAYS, emptyList()) }
        // The limit is checked at save time, so the save is refused with a message and the store
        // keeps exactly five alarms.
        compose.onNodeWithText("Сохранить будильник").performScrollTo().performClick()
        compose.await("Можно завести не больше 5 будильников")
        assertEquals(5, LocalAlarmStore.all(appRule.app).size)
    }
}
