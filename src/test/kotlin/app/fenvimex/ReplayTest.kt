/*
 * Checks replay of a past ring. A ring holding two voice clips is written into RingHistory, then
 * the test opens the 7:00 alarm and its "Утренние записи" list, and checks that playing all of
 * them shows a pause control that goes away once a single clip is tapped.
 */
package app.fenvimex

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.fenvimex.data.alarms.AlarmEdits
import app.fenvimex.data.alarms.ClipFiles
import app.fenvimex.data.alarms.LocalClip
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.data.api.ClipKind
import app.fenvimex.data.rings.RingHistory
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ReplayTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun theLatestRingsClipsCanBePlayedAgain() {
        appRule.signIn()
        val alarm = AlarmEdits.create(appRule.app, 7, 0, Weekdays.EVERY_DAY, emptyList())!!
        // There are two clips, from Петя and then Маша, with files c0.m4a and c1.m4a.
        val clips = listOf("Петя", "Маша").mapIndexed { i, from -> LocalClip(i + 1L, i + 1, from, ClipKind.Voice, 1, "c$i.m4a") }
        // The files only have to exist, because RingHistory.add leaves out any clip whose file is
        // missing.
        clips.forEach { ClipFiles.file(appRule.app, alarm.id, it.fileName).writeBytes(ByteArray(16)) }
        // The ring is dated one minute in the past.
        RingHistory.add(appRule.app, alarm.id, System.currentTimeMillis() - 60_000, clips)
        appRule.launch()
        compose.await("7:00")
        compose.onNodeWithText("7:00").performClick()
        compose.await("Утренние записи")
        compose.onNodeWithText("Утренние записи").performClick()
        // The count reflects the two clips stored in the ring.
        compose.await("2 записи")
        compose.onNodeWithText("Маша").assertExists()
        compose.onNodeWithText("Слушать все подряд").performClick()
        compose.onAllNodesWithContentDescription("Пауза").onFirst().assertExists()
        compose.onNodeWithText("Петя").performClick()
        // After Петя's clip is tapped, no pause control is left.
        compose.onNodeWithContentDescription("Пауза").assertDoesNotExist()
    }
}
