/*
 * Checks the subscription flow once the trial has ended. Tapping the trial card opens the plans,
 * paying opens the server's subscription page in a browser, and an unknown key is refused while
 * the trial-ended card stays.
 */
package app.fenvimex

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SubscribeTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun plansCheckoutInTheBrowserAndAKeyIsRefused() {
        appRule.signIn()
        // Four days ahead is where the trial-ended card is expected.
        appRule.clockShift = Duration.ofDays(4)
        appRule.launch()
        compose.await("Пробный период закончился")
        // substring matching is used because the card's full text is longer than this phrase.
        compose.onNodeWithText("Пробный период закончился", substring = true).performClick()
        compose.await("299 ₽")

        compose.onNodeWithText("Оплатить на сайте").performScrollTo().performClick()
        val browser = shadowOf(appRule.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The browser intent's data must be the server's base URL followed by "subscription".
        assertEquals("${appRule.server.baseUrl}subscription", browser.dataString)

        compose.onNodeWithText("Ключ с сайта").performScrollTo().performTextInput("WAKE-1234")
        compose.onNodeWithText("Активировать").performScrollTo().performClick()
        // The refused key leaves the trial-ended state in place, as the next check confirms.
        compose.await("Ключ не найден или уже использован")
        compose.onNodeWithText("Пробный период закончился").assertExists()
    }
}
