/*
 * Drives the home screen end to end: each test signs in through AppRule, sets up alarms with
 * AlarmEdits or invitations through the server, launches the app, then checks both the Compose
 * tree and LocalAlarmStore. appRule has the lower rule order, so it is the outer rule and its
 * setup runs before the compose rule's. The empty compose rule opens no activity of its own, so
 * every test starts one with appRule.launch.
 */
package app.fenvimex

import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.fenvimex.data.alarms.AlarmEdits
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.alarms.Weekdays
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun homeListsOwnAlarmsByTimeAndTheAlarmsSharedWithMe() {
        // The returned token is used below to call the server directly as this user.
        val token = appRule.signIn("Аня")
        AlarmEdits.create(appRule.app, 8, 0, Weekdays.WORKDAYS, emptyList())
        AlarmEdits.create(appRule.app, 6, 30, Weekdays.EVERY_DAY, emptyList())
        // The invitation is accepted over the API before launch, so the shared alarm exists only
        // on the server and appears only after the app refreshes.
        val invitation = appRule.invitationFrom("Петя")
        runBlocking { appRule.api(token).acceptInvitation(invitation.code) }
        appRule.launch()
        // Shared alarms come from the refresh that runs on resume.
        compose.await("Вас просят разбудить")
        // The 6:30 alarm was created after the 8:00 one, so a smaller y proves the list is ordered
        // by time and not by creation order.
        val early = compose.onNodeWithText("6:30").fetchSemanticsNode().positionInRoot.y
        val late = compose.onNodeWithText("8:00").fetchSemanticsNode().positionInRoot.y
        assertTrue(early < late)
        compose.onNodeWithText("Петя").assertExists()
        compose.onNodeWithText("Записать голос").assertExists()
    }

    @Test
    fun toggleLongPressDeleteAndTheFiveAlarmLimit() {
        appRule.signIn()
        // Creates alarms at 6:00, 7:00, 8:00, 9:00 and 10:00 (6 + it for it = 0..4), which fills
        // the five-alarm limit.
        repeat(5) { AlarmEdits.create(appRule.app, 6 + it, 0, Weekdays.WORKDAYS, emptyList()) }
        appRule.launch()
        // At the limit the notice is shown and the "Новый будильник" button is gone.
        compose.await("Это максимум — 5 будильников")
        compose.onNodeWithContentDescription("Новый будильник").assertDoesNotExist()

        // The first toggle is expected to belong to the earliest alarm, the 6:00 one, which is
        // what the next assertion reads back from the store.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        assertFalse(LocalAlarmStore.all(appRule.app).first { it.hour == 6 }.enabled)

        // A long press on 7:00 opens the delete action. Afterwards hours 6, 8, 9 and 10 remain,
        // and they are sorted because the store's order is not under test.
        compose.onNodeWithText("7:00").performTouchInput { longClick() }
        compose.onNodeWithText("Удалить будильник").performClick()
        assertEquals(listOf(6, 8, 9, 10), LocalAlarmStore.all(appRule.app).map { it.hour }.sorted())
        // With four alarms left, the plus button has to come back; the wait allows up to 10
        // seconds for recomposition.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Новый будильник").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun trialEndedAndOfflineCards() {
        appRule.signIn()
        // Moves the app's clock four days ahead; the test expects the trial-ended card at that
        // point.
        appRule.clockShift = Duration.ofDays(4)
        val scenario = appRule.launch()
        compose.await("Пробный период закончился")
        // With the server stopped, taking the activity back through STARTED to RESUMED reruns the
        // on-resume refresh, which now fails and should bring up the offline card.
        appRule.server.stop()
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.await("Нет связи, показываем сохранённое")
    }

    @Test
    fun shareCodeAndPlusButtonsLeadOn() {
        appRule.signIn()
        appRule.launch()
        compose.onNodeWithContentDescription("Рассказать о приложении").performClick()
        // Pops the activity that the share button started, which must be a chooser wrapping the
        // share intent.
        val chooser = shadowOf(appRule.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!.contains("Разбуди меня"))
        // The code link can be below the fold, so it is scrolled into view before the click.
        compose.onNodeWithText("У меня есть код приглашения").performScrollTo().performClick()
        compose.await("восемь букв и цифр")
        // Back returns to home so the plus button can be pressed next.
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithContentDescription("Новый будильник").performClick()
        compose.await("Новый будильник")
        // onFirst is used because more than one node can carry the save text.
        compose.onAllNodesWithText("Сохранить будильник").onFirst().assertExists()
    }
}
