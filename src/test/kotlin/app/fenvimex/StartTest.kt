/*
 * The first screen depends on the session: with no sign-in the "Войти" screen appears, and after
 * appRule.signIn the home list appears.
 */
package app.fenvimex

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun signedOutOpensSignInAndSignedInOpensHome() {
        // use closes the first scenario before the second launch.
        appRule.launch().use {
            compose.onNodeWithText("Войти").assertExists()
        }
        appRule.signIn()
        appRule.launch().use {
            compose.onNodeWithText("Будильники").assertExists()
        }
    }
}
