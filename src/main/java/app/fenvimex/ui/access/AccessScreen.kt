package app.fenvimex.ui.access

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.data.api.Invitation
import app.fenvimex.ui.PillButton
import app.fenvimex.ui.ScreenTopBar
import app.fenvimex.ui.WakeCard
import app.fenvimex.ui.displayTime
import app.fenvimex.ui.theme.WakeColors

/** «Кто будит»: выбор человека для будильника и приглашение нового. */
@Composable
fun AccessScreen(alarmId: Long, time: String, weekdays: Int, onBack: () -> Unit) {
    // Keyed by the alarm id, so each alarm gets its own view model.
    val model: AccessViewModel = viewModel(
        key = "access-$alarmId",
        factory = viewModelFactory {
            initializer {
                val app: Application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!
                AccessViewModel(app, alarmId)
            }
        },
    )
    val alarm by model.alarm.collectAsStateWithLifecycle()
    val choices by model.choices.collectAsStateWithLifecycle()
    val invite by model.invite.collectAsStateWithLifecycle()
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WakeColors.background)
            .verticalScroll(rememberScrollState())
            .systemBarsPadding()
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        ScreenTopBar("Кто будит", onBack)
        Text(
            "Будильник: ${Weekdays.label(weekdays)}, ${displayTime(time)}",
            color = WakeColors.textMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        PeopleSection(
            selected = alarm?.people.orEmpty(),
            connected = choices.people,
            onChange = model::setPeople,
        )
        WakeCard(color = WakeColors.surfaceWarm) {
            Text("Позвать близкого", color = WakeColors.text, style = MaterialTheme.typography.titleMedium)
            Text(
                "Отправьте приглашение — по ссылке или коду близкий запишет голос, который разбудит вас.",
                color = WakeColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            invite.invitation?.let {
                Text("Код приглашения: ${it.code}", color = WakeColors.text, style = MaterialTheme.typography.bodyMedium)
            }
            invite.error?.let { Text(it, color = WakeColors.danger, style = MaterialTheme.typography.bodySmall) }
            PillButton(
                text = if (invite.inviting) "Создаём приглашение…" else "Пригласить",
                onClick = { model.createInvitation { shareInvitation(context, it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !invite.inviting,
            )
        }
    }
}

/** Hands the invitation's link and code to the system share sheet. */
private fun shareInvitation(context: Context, invitation: Invitation) {
    val text = "Разбуди меня своим голосом! Открой ${invitation.link} " +
        "или введи код ${invitation.code} в приложении «Разбуди меня»."
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, "Пригласить близкого"))
}
