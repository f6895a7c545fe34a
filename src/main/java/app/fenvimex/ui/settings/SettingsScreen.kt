/*
 * Renders the settings screen as one scrolling column of cards: account and subscription state
 * with sign-out, alarm volume and Do Not Disturb status, permission checks, alarms stored on this
 * phone, and the recent event log. SettingsScreen reads the session account as lifecycle-aware
 * state. It re-reads diagnostics, local alarms and the last 60 log lines whenever its refresh
 * counter changes. It then passes plain values and remembered callbacks down to private card
 * composables. The cards only display data and call back, while side effects such as changing
 * volume, signing out, opening system settings and sharing the log live in those callbacks or in
 * openSettings and shareLog.
 */
package app.fenvimex.ui.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.fenvimex.data.alarms.LocalAlarm
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.data.api.Account
import app.fenvimex.data.session.SessionStore
import app.fenvimex.diag.AudioStatus
import app.fenvimex.diag.Diagnostics
import app.fenvimex.diag.DndMode
import app.fenvimex.diag.PermissionCheck
import app.fenvimex.log.EventLog
import app.fenvimex.log.TimeText
import app.fenvimex.ui.AlarmVolumeSlider
import app.fenvimex.ui.PillButton
import app.fenvimex.ui.PillStyle
import app.fenvimex.ui.ScreenTopBar
import app.fenvimex.ui.StatusDot
import app.fenvimex.ui.WakeCard
import app.fenvimex.ui.rememberAudioStatus
import app.fenvimex.ui.theme.WakeColors
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collection pauses while the lifecycle is below STARTED; a null account hides the account
    // card entirely.
    val account = SessionStore.account.collectAsStateWithLifecycle().value
    // Bumped every two seconds and on resume to re-read checks, alarms and the log.
    val refresh = remember { mutableIntStateOf(0) }
    // Not keyed on refresh here; the volume callbacks below write the freshly read status back
    // into this holder.
    val audioStatus = rememberAudioStatus()
    // Keying remember on the counter makes these three reads run again, synchronously during
    // composition, each time the counter changes.
    val checks = remember(refresh.intValue) { Diagnostics.checks(context) }
    val alarms = remember(refresh.intValue) { LocalAlarmStore.all(context) }
    // Only 60 lines are kept for display; sharing reads a longer tail separately.
    val log = remember(refresh.intValue) { EventLog.read(context, 60) }
    // Once set to true, nothing in this file sets it back, so the button stays in its busy state
    // for as long as this screen stays composed.
    val signingOut = remember { mutableStateOf(false) }

    // Keyed on Unit, so it starts once when the screen enters composition; leaving composition
    // cancels the coroutine, and the cancellable delay ends the endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            delay(2000)
            refresh.intValue += 1
        }
    }
    // Runs on every ON_RESUME, so returning from a system settings page shows a newly granted
    // permission at once instead of after the next two-second tick.
    LifecycleResumeEffect(Unit) {
        refresh.intValue += 1
        // Nothing is started on resume that needs undoing, so the required pause/dispose block is
        // empty.
        onPauseOrDispose { }
    }

    // Background is applied before verticalScroll so it fills the whole viewport; the system-bar
    // insets and padding come after it, so they scroll with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WakeColors.background)
            .verticalScroll(rememberScrollState())
            .systemBarsPadding()
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ScreenTopBar(title = "Настройки", onBack = onBack)

        if (account != null) {
            // Remembered on scope and context so the same lambda instance survives the two-second
            // refresh recompositions.
            val onSignOut = remember(scope, context) {
                {
                    // Set before launching so the button switches to its busy label and is
                    // disabled in the same frame, which blocks a second tap while sign-out runs.
                    signingOut.value = true
                    scope.launch { settingsSignOut(context) }
                    // Makes the lambda's type () -> Unit instead of returning the Job from launch,
                    // matching the onSignOut parameter.
                    Unit
                }
            }
            AccountCard(account = account, signingOut = signingOut.value, onSignOut = onSignOut)
        }

        val onVolumeChange = remember(context, audioStatus) {
            { value: Int ->
                AudioStatus.set(context, value)
                // The card shows whatever AudioStatus.read reports after the change, not the
                // requested value.
                audioStatus.value = AudioStatus.read(context)
            }
        }
        val onRaise = remember(context, audioStatus) {
            {
                AudioStatus.raise(context)
                // Re-read for the same reason as above, so the slider and label reflect the level
                // actually reached.
                audioStatus.value = AudioStatus.read(context)
            }
        }
        VolumeCard(status = audioStatus.value, onVolumeChange = onVolumeChange, onRaise = onRaise)

        val onOpen = remember(context) { { intent: Intent -> openSettings(context, intent) } }
        PermissionsCard(checks = checks, onOpen = onOpen)
        PhoneAlarmsCard(alarms = alarms)
        val onShare = remember(context) { { shareLog(context) } }
        LogCard(lines = log, onShare = onShare)
    }
}

@Composable
private fun AccountCard(account: Account, signingOut: Boolean, onSignOut: () -> Unit) {
    WakeCard {
        Text(account.name, color = WakeColors.text, style = MaterialTheme.typography.titleMedium)
        Text(account.email, color = WakeColors.textMuted, style = MaterialTheme.typography.bodySmall)
        Text(
            text = trialText(account),
            color = WakeColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        PillButton(
            text = if (signingOut) "Выходим…" else "Выйти",
            onClick = onSignOut,
            style = PillStyle.Outline,
            modifier = Modifier.fillMaxWidth(),
            enabled = !signingOut,
        )
    }
}

/**
 * Picks a Russian subscription label. accessUntil takes precedence over trialEndsAt as the end
 * date, which is shown as the day and full month name with no year. For example, with hasAccess
 * true, if accessUntil equals trialEndsAt, the trial label is chosen, and if accessUntil differs,
 * the subscription label is chosen. A date that fails to parse becomes null, and that falls
 * through to the plain access-open label.
 */
private fun trialText(account: Account): String {
    val until = account.accessUntil ?: account.trialEndsAt
    val date = until?.let {
        runCatching {
            OffsetDateTime.parse(it)
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru")))
        }.getOrNull()
    }
    // Also true when both fields are null, but then date is null too, so the trial branch cannot
    // match.
    val isTrial = account.accessUntil == null || account.accessUntil == account.trialEndsAt
    // lifetimeAccess is checked first, so it wins even when hasAccess is false.
    return when {
        account.lifetimeAccess -> "Подписка навсегда"
        account.hasAccess && date != null && isTrial -> "Пробный период — до $date"
        account.hasAccess && date != null -> "Подписка — до $date"
        account.hasAccess -> "Доступ открыт"
        else -> "Подписка закончилась"
    }
}

@Composable
private fun VolumeCard(
    status: AudioStatus,
    onVolumeChange: (Int) -> Unit,
    onRaise: () -> Unit,
) {
    // isMinimum is tested before isQuiet, so the danger colour wins when both hold. The label
    // colour and the slider fill colour differ only in the quiet case (primaryText vs primary).
    val (label, color) = when {
        status.isMinimum -> "почти не слышно" to WakeColors.danger
        status.isQuiet -> "тихо" to WakeColors.primaryText
        else -> "хорошо слышно" to WakeColors.successText
    }
    val fillColor = when {
        status.isMinimum -> WakeColors.danger
        status.isQuiet -> WakeColors.primary
        else -> WakeColors.success
    }
    // As an expression this when must cover every DndMode value, so adding a mode will not compile
    // until it gets a line here.
    val dnd = when (status.dnd) {
        DndMode.Off -> "Не беспокоить: выключено"
        DndMode.AlarmsAllowed -> "Не беспокоить: включено, будильники обычно разрешены"
        DndMode.TotalSilence -> "Не беспокоить: полная тишина — будильник не прозвучит"
    }
    WakeCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("Громкость будильника", modifier = Modifier.weight(1f), color = WakeColors.text, style = MaterialTheme.typography.titleMedium)
            Text("${status.current} из ${status.max}", color = color, style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.W700))
        }
        AlarmVolumeSlider(audio = status, color = fillColor, onVolumeChange = onVolumeChange)
        Text(label, color = color, style = MaterialTheme.typography.bodySmall)
        Text(dnd, color = if (status.dnd == DndMode.TotalSilence) WakeColors.danger else WakeColors.textMuted, style = MaterialTheme.typography.bodySmall)
        Text(
            text = if (status.bluetoothOutput) "Подключён Bluetooth — будильник может звучать в наушниках" else "Звук: динамик телефона",
            color = WakeColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        // The raise button appears only when status.isQuiet is true; whether minimum volume also
        // counts as quiet is decided by AudioStatus.
        if (status.isQuiet) {
            PillButton(
                text = "Сделать громче",
                onClick = onRaise,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun PermissionsCard(checks: List<PermissionCheck>, onOpen: (Intent) -> Unit) {
    WakeCard {
        Text("Разрешения", color = WakeColors.text, style = MaterialTheme.typography.titleMedium)
        checks.forEach { check ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Granted checks get a success dot, missing required checks a danger dot, and
                // missing optional checks the primary colour.
                val dotColor = when {
                    check.granted -> WakeColors.success
                    check.required -> WakeColors.danger
                    else -> WakeColors.primary
                }
                StatusDot(color = dotColor)
                Text(
                    text = check.title,
                    color = WakeColors.text,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // Copied to a local so the null check smart-casts it for use inside the click
                // lambda.
                val settingsIntent = check.settingsIntent
                // A settings link appears only for a missing permission that has an intent;
                // otherwise a plain yes/no label is shown.
                if (!check.granted && settingsIntent != null) {
                    Text(
                        "Настроить",
                        color = WakeColors.primaryText,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onOpen(settingsIntent) }
                            .padding(4.dp),
                    )
                } else {
                    Text(
                        if (check.granted) "есть" else "нет",
                        color = if (check.granted) {
                            WakeColors.successText
                        } else {
                            WakeColors.danger
                        },
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.W700),
                    )
                }
            }
        }
    }
}

@Composable
private fun PhoneAlarmsCard(alarms: List<LocalAlarm>) {
    WakeCard {
        Text("Будильники на этом телефоне", color = WakeColors.text, style = MaterialTheme.typography.titleMedium)
        // The placeholder and the loop are independent, so an empty list shows only the
        // placeholder.
        if (alarms.isEmpty()) Text("Пока нет", color = WakeColors.textMuted, style = MaterialTheme.typography.bodySmall)
        alarms.forEach { alarm ->
            InfoRow(
                "${TimeText.clock(alarm.hour, alarm.minute)} · ${Weekdays.label(alarm.weekdays)}",
                when {
                    !alarm.enabled -> "выключен"
                    alarm.nextTriggerAt != null -> "звонок ${TimeText.moment(alarm.nextTriggerAt)}, записей: ${alarm.clips.size}"
                    else -> "не поставлен"
                },
            )
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(WakeColors.track))
    }
}

@Composable
private fun InfoRow(title: String, value: String) {
    // The value takes all remaining width and is right-aligned, while the title keeps its natural
    // width on the left.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(title, color = WakeColors.textMuted, style = MaterialTheme.typography.bodySmall)
        Text(
            value,
            color = WakeColors.text,
            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.W700),
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
        )
    }
}

@Composable
private fun LogCard(lines: List<String>, onShare: () -> Unit) {
    WakeCard(color = WakeColors.surfaceWarm) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("Журнал", modifier = Modifier.weight(1f), color = WakeColors.text, style = MaterialTheme.typography.titleMedium)
            Text(
                "Поделиться",
                color = WakeColors.primaryText,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = lines.isNotEmpty(), onClick = onShare)
                    .padding(4.dp),
            )
        }
        if (lines.isEmpty()) Text("Пока пусто", color = WakeColors.textMuted, style = MaterialTheme.typography.bodySmall)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            lines.forEach { line ->
                Text(
                    text = line,
                    color = Color(0xFF5C4838),
                    style = TextStyle(
                        fontFamily = FontFamily.Monospace,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    ),
                )
            }
        }
    }
}

/**
 * If no activity handles the check's own intent, the app details page for this package opens
 * instead; the package: URI targets this app.
 */
private fun openSettings(context: Context, intent: Intent) {
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}"),
            ),
        )
    }
}

/**
 * Reads up to 500 lines at tap time, more than the 60 shown on screen, and joins them with
 * newlines into one plain-text message.
 */
private fun shareLog(context: Context) {
    val text = EventLog.read(context, 500).joinToString("\n")
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text)
    // Wrapping in a chooser makes the system ask for a target app on every share, under the given
    // title.
    context.startActivity(Intent.createChooser(intent, "Журнал будильника"))
}
