/*
 * Walks the settings screen for a signed-in user with one 7:00 workday alarm. It checks the
 * account and trial line, the volume control, the permission rows and the event log, including
 * sharing the log. It ends with signing out, which must clear the session, the local alarms and
 * the system's next alarm clock.
 */
package app.fenvimex

import android.app.AlarmManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.fenvimex.data.alarms.AlarmEdits
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.data.session.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun accountVolumePermissionsLogAndSignOut() {
        appRule.signIn("Аня")
        AlarmEdits.create(appRule.app, 7, 0, Weekdays.WORKDAYS, emptyList())
        appRule.launch()
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.await("Пробный период — до")
        // This is the address the test expects for the account signed in as "Аня".
        compose.onNodeWithText("аня@example.com").assertExists()

        // The volume starts at 0 of 7, and a single press on "Сделать громче" takes it to 4 of 7.
        compose.onNodeWithText("0 из 7").assertExists()
        compose.onNodeWithText("Сделать громче").performScrollTo().performClick()
        compose.await("4 из 7")

        compose.onNodeWithText("Микрофон — чтобы записывать голос для близких").performScrollTo()
        compose.onAllNodesWithText("Настроить").onFirst().assertExists()
        // The log lists the 07:00 Monday-to-Friday alarm and an entry about alarms being
        // rescheduled when the app was opened.
        compose.onNodeWithText("07:00 · пн–пт").performScrollTo()
        compose.onAllNodesWithText("будильники переставлены: приложение открыто", substring = true).onFirst().assertExists()
        compose.onNodeWithText("Поделиться").performScrollTo().performClick()
        // Sharing the log starts a chooser whose wrapped intent carries the log text.
        val log = shadowOf(appRule.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(log.getStringExtra(Intent.EXTRA_TEXT)!!.contains("поставлен"))

        compose.onNodeWithText("Выйти").performScrollTo().performClick()
        compose.await("Войдите, чтобы близкие могли будить вас голосом")
        // Sign-out removes the token and all local alarms and leaves no alarm clock set in
        // AlarmManager.
        assertNull(SessionStore.token(appRule.app))
        assertEquals(0, LocalAlarmStore.all(appRule.app).size)
        assertNull(appRule.app.getSystemService(AlarmManager::class.java).nextAlarmClock)
    }
}
