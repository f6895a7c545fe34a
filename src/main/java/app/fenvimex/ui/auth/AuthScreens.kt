/*
 * Sign-in and registration screens that share one scrolling layout and take busy and error state
 * from an AuthViewModel. Each screen keeps its field text in rememberSaveable state, so typed text
 * survives configuration changes, and hands it to the model only when the main button is tapped.
 * While the model is busy, the button label changes and the button is disabled, and any non-null
 * error appears above it. Moving between the two screens is left to the caller through the
 * onRegister and onBack callbacks.
 */
package app.fenvimex.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.fenvimex.ui.PillButton
import app.fenvimex.ui.PillStyle
import app.fenvimex.ui.SunriseIllustration
import app.fenvimex.ui.WakeTextField
import app.fenvimex.ui.theme.WakeColors

@Composable
fun SignInScreen(
    onRegister: () -> Unit,
    model: AuthViewModel = viewModel(),
) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    AuthLayout(title = "Разбуди меня", subtitle = "Войдите, чтобы близкие могли будить вас голосом") {
        WakeTextField(email, { email = it }, "Электронная почта", keyboardType = KeyboardType.Email)
        WakeTextField(password, { password = it }, "Пароль",
            keyboardType = KeyboardType.Password, imeAction = ImeAction.Done, isPassword = true)

        // The error line appears only while model.error is non-null, so the layout shifts when it
        // appears or clears.
        model.error?.let { Text(it, color = WakeColors.danger, style = MaterialTheme.typography.bodySmall) }

        // The email must contain a non-space character, but the password only needs to be
        // non-empty, so a password of spaces enables the button. Disabling it while busy keeps
        // repeated taps from starting a second sign-in.
        PillButton(
            if (model.busy) "Входим…" else "Войти",
            { model.signIn(email, password) },
            Modifier.fillMaxWidth(), height = 56.dp,
            enabled = !model.busy && email.isNotBlank() && password.isNotEmpty(),
        )
        PillButton("Создать аккаунт", onRegister, Modifier.fillMaxWidth(), style = PillStyle.Quiet)
    }
}

@Composable
fun RegisterScreen(onBack: () -> Unit, model: AuthViewModel = viewModel()) {
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    AuthLayout(title = "Новый аккаунт",
        subtitle = "Три дня — бесплатно. Будильники останутся с вами и потом.") {
        WakeTextField(name, { name = it }, "Как вас зовут",
            helper = "Это имя увидят те, кто будет вас будить")
        WakeTextField(email, { email = it }, "Электронная почта", keyboardType = KeyboardType.Email)
        // The button below only requires a non-empty password. The eight-character hint is shown
        // as text and is not checked on this screen.
        WakeTextField(password, { password = it }, "Пароль",
            keyboardType = KeyboardType.Password, imeAction = ImeAction.Done, isPassword = true,
            helper = "Не короче 8 символов")

        model.error?.let { Text(it, color = WakeColors.danger, style = MaterialTheme.typography.bodySmall) }

        PillButton(
            if (model.busy) "Создаём…" else "Создать аккаунт",
            { model.register(name, email, password) },
            Modifier.fillMaxWidth(), height = 56.dp,
            enabled = !model.busy && name.isNotBlank() && email.isNotBlank() && password.isNotEmpty(),
        )
        PillButton("У меня уже есть аккаунт", onBack, Modifier.fillMaxWidth(), style = PillStyle.Quiet)
    }
}

@Composable
private fun AuthLayout(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    // The background comes before the scroll and inset padding, so it fills the area behind the
    // system bars. The keyboard padding sits inside the scrolling content, which lets the fields
    // scroll above the keyboard.
    Column(
        Modifier.fillMaxSize().background(WakeColors.background)
            .verticalScroll(rememberScrollState())
            .systemBarsPadding().imePadding()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SunriseIllustration()
        Text(title, color = WakeColors.text, style = MaterialTheme.typography.headlineMedium)
        Text(subtitle, color = WakeColors.textMuted, style = MaterialTheme.typography.bodyLarge)
        // Content runs in this ColumnScope, so the caller's fields get the same 16 dp spacing and
        // start alignment as the title.
        content()
    }
}
