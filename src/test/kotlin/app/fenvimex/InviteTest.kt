/*
 * Covers the two ways into an invitation, an opened link and a code typed by hand, for a signed-in
 * user whose inviter comes from appRule.invitationFrom. Both paths show the inviter's prompt,
 * accept it and end on the recording screen.
 */
package app.fenvimex

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.fenvimex.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class InviteTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun anInvitationLinkOpensAcceptAndThenTheClipScreen() {
        appRule.signIn("Аня")
        val invitation = appRule.invitationFrom("Петя")
        // setClass sends the view intent straight to MainActivity instead of resolving it, and the
        // invitation's link travels as the intent data.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(invitation.link)).setClass(appRule.app, MainActivity::class.java)
        // This launches directly instead of through appRule.launch so that the activity starts
        // with the link intent.
        ActivityScenario.launch<MainActivity>(link)
        compose.await("Петя зовёт вас")
        compose.onNodeWithText("Принять").performScrollTo().performClick()
        compose.await("Ваша запись")
        // This summary line depends on the alarm that invitationFrom set up for Петя.
        compose.await("Петя · пн–пт, 9:15")
    }

    @Test
    fun anInvitationCodeTypedByHand() {
        appRule.signIn("Аня")
        val invitation = appRule.invitationFrom("Петя")
        appRule.launch()
        compose.onNodeWithText("У меня есть код приглашения").performScrollTo().performClick()
        // The code is typed in lowercase, so the form must accept it regardless of case.
        compose.onNodeWithText("Код").performTextInput(invitation.code.lowercase())
        compose.onNodeWithText("Дальше").performClick()
        compose.await("Петя зовёт вас")
        compose.onNodeWithText("Принять").performScrollTo().performClick()
        compose.await("Ваша запись")
    }
}
