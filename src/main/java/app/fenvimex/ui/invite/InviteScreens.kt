/*
 * Compose screens for the invitation flow: one shows an invitation loaded by code, the other lets
 * the user type that code by hand. AcceptInviteScreen gets a view model keyed to the code,
 * collects its state flow and renders one of two layouts. With no invitation yet it shows a
 * loading or error fallback. Otherwise it shows the invitation details with accept and dismiss
 * buttons. Accepting goes through vm.accept with the caller's onAccepted callback. EnterCodeScreen
 * keeps its own saveable text state and hands a normalized 8-character code to onSubmit.
 */
package app.fenvimex.ui.invite

import android.app.Application
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.data.api.SharedAlarm
import app.fenvimex.ui.Avatar
import app.fenvimex.ui.PillButton
import app.fenvimex.ui.PillStyle
import app.fenvimex.ui.ScreenTopBar
import app.fenvimex.ui.SunriseIllustration
import app.fenvimex.ui.WakeIcons
import app.fenvimex.ui.WakeTextField
import app.fenvimex.ui.displayTime
import app.fenvimex.ui.theme.WakeColors
import app.fenvimex.ui.theme.lora

/** Screen for accepting the invitation with the given code. */
@Composable
fun AcceptInviteScreen(
    code: String,
    onAccepted: (SharedAlarm) -> Unit,
    onLater: () -> Unit,
) {
    // The key gives each code its own view model instance in the store. Without it, opening a
    // second code in the same owner would reuse the instance built for the first code.
    val vm: AcceptInviteViewModel = viewModel(
        key = "invite-$code",
        factory = viewModelFactory {
            initializer {
                // The application comes from the creation extras, and the !! throws if the extras
                // lack it.
                val application: Application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!
                AcceptInviteViewModel(application, code)
            }
        },
    )
    // Collection pauses while the lifecycle is below STARTED. Each new state emission recomposes
    // the layout below.
    val state by vm.state.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WakeColors.background)
            .verticalScroll(rememberScrollState())
            .systemBarsPadding()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val inv = state.invitation
        // The loading and error checks are independent, so both texts can show at once. The "На
        // главную" button is always present as the way out of this fallback.
        if (inv == null) {
            SunriseIllustration()
            if (state.loading) {
                Text("Открываем приглашение…", color = WakeColors.textMuted,
                    style = MaterialTheme.typography.bodyMedium)
            }
            state.error?.let {
                Text(it, color = WakeColors.danger, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium)
            }
            PillButton("На главную", onLater, Modifier.fillMaxWidth(), PillStyle.Outline)
        } else {
            RisingAvatar(inv.ownerName)
            Text(
                "${inv.ownerName} зовёт вас в «Разбуди меня» — будить по утрам своим голосом",
                color = WakeColors.text, textAlign = TextAlign.Center,
                style = TextStyle(
                    fontSize = 26.sp, fontFamily = lora, fontWeight = FontWeight.W600, lineHeight = 33.sp,
                ),
            )
            Text(
                "Будильник: ${Weekdays.label(inv.weekdays)}, ${displayTime(inv.time)}. Запишите " +
                    "голосовое сообщение — ${inv.ownerName} услышит его утром.",
                color = WakeColors.textMuted, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )

            // The privacy note.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(WakeColors.surface)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(WakeIcons.lock, null, Modifier.size(18.dp), tint = WakeColors.textMuted)
                Text(
                    "${inv.ownerName} не услышит запись до звонка будильника. Другие близкие её тоже не увидят.",
                    color = WakeColors.textMuted, style = MaterialTheme.typography.bodySmall,
                )
            }

            // An unusable invitation only adds this notice. The Accept button below still depends
            // only on state.busy.
            if (!inv.usable) {
                Text(
                    "Это приглашение уже использовано или истекло. Если вы уже принимали его, " +
                        "просто продолжайте.",
                    color = WakeColors.textMuted, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Errors are shown in this branch too, so a failed accept is reported while the
            // invitation stays on screen.
            state.error?.let {
                Text(it, color = WakeColors.danger, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(8.dp))
            // Disabling the button while busy blocks repeat taps during an accept. When onAccepted
            // runs is decided inside vm.accept.
            PillButton(
                text = if (state.busy) "Принимаем…" else "Принять",
                onClick = { vm.accept(onAccepted) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                height = 56.dp,
            )
            PillButton("Не сейчас", onLater, Modifier.fillMaxWidth(), PillStyle.Quiet)
        }
    }
}

/** The owner's avatar above two drawn hills. */
@Composable
private fun RisingAvatar(name: String) {
    // Layout in numbers: the Box is 140dp tall and the circle spans 12dp to 132dp. The 56dp hill
    // canvas covers 84dp to 140dp. Because the canvas is declared later, it draws over the lower
    // part of the circle, which gives the rising look. clipToBounds keeps everything inside the
    // 140dp.
    Box(
        modifier = Modifier.fillMaxWidth().height(140.dp).clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Avatar in a soft circle.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 12.dp)
                .size(120.dp)
                .clip(CircleShape)
                .background(WakeColors.primarySoft),
            contentAlignment = Alignment.Center,
        ) {
            // An 88dp avatar in the 120dp circle leaves a 16dp ring of primarySoft on each side.
            Avatar(name, size = 88.dp)
        }
        // Hills cresting from the bottom.
        Canvas(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(56.dp)) {
            // Y grows downward, so 0.2f of the height sits near the top of the canvas. The two
            // lineTo calls run down the right edge and back along the bottom, then close() seals
            // the shape. This fills the area under the crest.
            val back = Path().apply {
                moveTo(0f, size.height * 0.2f)
                cubicTo(size.width * 0.3f, -size.height * 0.1f, size.width * 0.6f, size.height * 0.55f,
                    size.width, size.height * 0.25f)
                lineTo(size.width, size.height); lineTo(0f, size.height); close()
            }
            // The front hill starts and ends lower (65% and 60% of the height), so its crest sits
            // below the back hill's crest.
            val front = Path().apply {
                moveTo(0f, size.height * 0.65f)
                cubicTo(size.width * 0.35f, size.height * 0.4f, size.width * 0.7f, size.height * 0.85f,
                    size.width, size.height * 0.6f)
                lineTo(size.width, size.height); lineTo(0f, size.height); close()
            }
            // Draw order sets the layering: the back hill first, then the front hill over it.
            drawPath(back, WakeColors.successSoft)
            drawPath(front, Color(0xFFC9DBBF))
        }
    }
}

/** Entering the 8-character code by hand. */
@Composable
fun EnterCodeScreen(onBack: () -> Unit, onSubmit: (String) -> Unit) {
    // rememberSaveable keeps the typed code across configuration changes and saved-state
    // restoration.
    var code by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WakeColors.background)
            .verticalScroll(rememberScrollState())
            .systemBarsPadding()
            .imePadding()
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenTopBar("Код приглашения", onBack)
        Text(
            "Код приходит вместе с приглашением в сообщении — восемь букв и цифр.",
            color = WakeColors.textMuted, style = MaterialTheme.typography.bodyMedium,
        )
        WakeTextField(
            value = code,
            onValueChange = { next -> code = next.uppercase().filter { it.isLetterOrDigit() }.take(8) },
            label = "Код",
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Done,
        )
        // The normalizer never lets the code grow past 8, so this check only has to catch codes
        // that are too short. The button stays disabled until all eight characters are present.
        PillButton(
            "Дальше",
            onClick = { onSubmit(code) },
            modifier = Modifier.fillMaxWidth(),
            enabled = code.length == 8,
            height = 56.dp,
        )
    }
}
