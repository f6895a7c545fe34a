/*
 * Tests the alarm details screen. The first test goes from the home list into details, out to the
 * replay, people and editor screens, and back, then turns the alarm off from details. The second
 * test checks which thread the details view model publishes its state on. A ring from an hour
 * earlier with no clips is added to RingHistory so that the replay screen has a ring to show.
 */
package app.fenvimex

import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.fenvimex.data.alarms.AlarmEdits
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.data.rings.RingHistory
import app.fenvimex.ui.alarm.AlarmDetailsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AlarmDetailsTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun detailsShowTheAlarmAndLeadToReplayAccessAndTheEditor() {
        appRule.signIn()
        val alarm = AlarmEdits.create(appRule.app, 7, 45, Weekdays.WEEKEND, emptyList())!!
        // A ring an hour ago with an empty clip list, so replay shows its count line instead of
        // the never-rang hint.
        RingHistory.add(appRule.app, alarm.id, System.currentTimeMillis() - 3_600_000, emptyList())
        appRule.launch()
        compose.await("7:45")
        compose.onNodeWithText("7:45").performClick()
        // Waits for details to load; this text appears when nobody has recorded anything.
        compose.await("Пока никто не записал")
        compose.onNodeWithText("сб, вс").assertExists()
        compose.onNodeWithText("Будильник почти не слышно — прибавьте громкость").assertExists()

        compose.onNodeWithText("Утренние записи").performClick()
        // The replay header's count for the empty ring.
        compose.await("0 записей")
        compose.onNodeWithContentDescription("Назад").performClick()

        compose.onNodeWithText("Кто будит").performScrollTo().performClick()
        compose.await("Позвать близкого")
        compose.onNodeWithContentDescription("Назад").performClick()

        // The first toggleable node is the enabled switch; turning it off is written straight to
        // the local store.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        assertFalse(LocalAlarmStore.get(appRule.app, alarm.id)!!.enabled)
        compose.onNodeWithText("Изменить будильник").performScrollTo().performClick()
        compose.await("Удалить будильник")
    }

    @Test
    fun theDetailsStateIsSetOnTheMainThreadWhereComposeReadsIt() {
        val alarm = AlarmEdits.create(appRule.app, 7, 45, Weekdays.WEEKEND, emptyList())!!
        val model = AlarmDetailsViewModel(appRule.app, alarm.id)
        // An unconfined collector runs on the thread that sets the state, like the one of the
        // compose test rule, which then composes and lays out on that thread.
        val setOn = mutableSetOf<Thread>()
        // An unconfined collector runs each step on whichever thread emits the value, so setOn
        // gathers the threads that set the state.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch {
            model.state.collect { setOn += Thread.currentThread() }
        }
        // The change comes through AlarmEdits rather than the model; the model picks it up and
        // republishes its state.
        AlarmEdits.setEnabled(appRule.app, alarm.id, false)
        // The main looper is drained for up to five seconds so that work posted to it can run.
        idleMainLooperUntil(5_000) { model.state.value.alarm?.enabled == false }
        collector.cancel()
        assertEquals(false, model.state.value.alarm?.enabled)
        // Every value seen, including the first one collected at launch, must have been set on the
        // main looper's thread and no other.
        assertEquals(setOf(Looper.getMainLooper().thread), setOn)
    }
}
