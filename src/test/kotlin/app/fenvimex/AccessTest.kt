/*
 * Checks through the UI that someone who accepted an invitation to one alarm can be picked as the
 * waker of a different alarm. It also checks that inviting opens a share chooser whose text holds
 * an invite link. The alarms are synced first so that the first one has a server id to invite to.
 * The invitation is then accepted, and a clip is recorded, from a second account created through
 * AppRule.
 */
package app.fenvimex

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.fenvimex.data.alarms.AlarmEdits
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.data.sync.SyncRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AccessTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun pickWhoWakesMeAndShareAnInvitation() {
        val token = appRule.signIn("Аня")
        val first = AlarmEdits.create(appRule.app, 6, 0, Weekdays.WORKDAYS, emptyList())!!
        val second = AlarmEdits.create(appRule.app, 9, 30, Weekdays.WEEKEND, emptyList())!!
        // The sync gives the alarms their server ids; createInvitation needs one.
        runBlocking { SyncRepository.sync(appRule.app) }
        // Петя accepted an invitation to the first alarm, so he can be picked for any alarm.
        val serverId = LocalAlarmStore.get(appRule.app, first.id)!!.serverId!!
        // recordFor registers a second account, accepts the code and uploads a clip for the first
        // alarm.
        appRule.recordFor(runBlocking { appRule.api(token).createInvitation(serverId) }.code, "Петя")

        appRule.launch()
        compose.await("9:30")
        // Opens the second alarm, which has nobody set to wake.
        compose.onNodeWithText("9:30").performClick()
        compose.await("Кто будит")
        compose.onNodeWithText("Кто будит").performScrollTo().performClick()
        compose.await("Будить может один человек")
        // Tapping the name saves the pick at once; the store lists just that one person for the
        // second alarm.
        compose.onNodeWithText("Петя").performClick()
        assertEquals(listOf("Петя"), LocalAlarmStore.get(appRule.app, second.id)!!.people.map { it.name })

        compose.onNodeWithText("Пригласить").performScrollTo().performClick()
        compose.await("Код приглашения:")
        // The share is sent as a chooser, so the intent carrying the text sits in the chooser's
        // EXTRA_INTENT.
        val share = shadowOf(appRule.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("wakeme://invite/"))
    }
}
