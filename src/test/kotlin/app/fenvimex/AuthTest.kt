/*
 * UI tests of signing up and signing in against the server that AppRule runs. Registering from the
 * register screen ends on the empty home list with the account saved in the session. A wrong
 * password shows the server's message, and the correct one then gets through.
 */
package app.fenvimex

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.fenvimex.data.session.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun registerThroughTheRegisterScreenLandsOnHome() {
        appRule.launch()
        compose.onNodeWithText("Создать аккаунт").performClick()
        compose.onNodeWithText("Как вас зовут").performTextInput("Аня")
        compose.onNodeWithText("Электронная почта").performTextInput("anya@example.com")
        // An empty password keeps the button off.
        compose.onNodeWithText("Создать аккаунт").assertIsNotEnabled()
        compose.onNodeWithText("Пароль").performTextInput("password1")
        compose.onNodeWithText("Создать аккаунт").performClick()
        // Registration goes over the network, so the wait is lengthened to 15 seconds.
        compose.await("Здесь будет ваш первый", 15_000)
        // The session store now holds the new account.
        assertEquals("Аня", SessionStore.account.value?.name)
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageThenSignInWorks() {
        // The account exists only on the server and no session is saved, so the app opens on
        // sign-in.
        appRule.register("Аня", "anya@example.com")
        appRule.launch()
        compose.onNodeWithText("Электронная почта").performTextInput("anya@example.com")
        compose.onNodeWithText("Пароль").performTextInput("not-the-password")
        compose.onNodeWithText("Войти").performClick()
        compose.await("Неверная почта или пароль")
        // Replacement rather than input, so the field holds only the new password.
        compose.onNodeWithText("Пароль").performTextReplacement("password1")
        compose.onNodeWithText("Войти").performClick()
        compose.await("Здесь будет ваш первый", 15_000)
    }
}
