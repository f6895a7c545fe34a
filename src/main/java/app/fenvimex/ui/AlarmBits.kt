/*
 * Shared Compose pieces for the alarm screens: a weekday chip row, live alarm-volume state with a
 * banner and slider, a time-picker dialog, a confirmation dialog and a round icon button.
 * rememberAudioStatus holds an AudioStatus that is re-read from the system on resume and whenever
 * a volume or interruption-filter broadcast arrives. VolumeBanner takes that status, picks its
 * colors and message from the Do Not Disturb mode and the loudness flags, and hosts
 * AlarmVolumeSlider. The slider only reports a whole level through onVolumeChange, and its
 * position moves only when the caller supplies a new AudioStatus.
 */
package app.fenvimex.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.diag.AudioStatus
import app.fenvimex.diag.DndMode
import app.fenvimex.ui.theme.WakeColors
import kotlin.math.roundToInt

/**
 * Strips at most one leading zero, because removePrefix removes the prefix once: "07:30" becomes
 * "7:30", and "00:15" becomes "0:15".
 */
fun displayTime(time: String): String = time.removePrefix("0")

/**
 * Draws one equal-width chip per entry of Weekdays.SHORT_NAMES, active when
 * Weekdays.contains(mask, index) is true. With onToggle null the row is read-only: chips are
 * shorter, have smaller corners, use the soft active color and cannot be toggled. The mask is
 * never changed here, so the caller must pass the updated mask back in after onToggle.
 */
@Composable
fun WeekdayChips(mask: Int, modifier: Modifier = Modifier, onToggle: ((Int) -> Unit)? = null) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The index is the chip's position in SHORT_NAMES, and the same value goes to
        // Weekdays.contains and to onToggle.
        Weekdays.SHORT_NAMES.forEachIndexed { index, name ->
            val active = Weekdays.contains(mask, index)
            // Only inactive chips get the outline border, and it uses the same corner radius as
            // the clip so the border follows the chip's edge.
            val chipMod = Modifier
                .weight(1f)
                .height(if (onToggle != null) 46.dp else 34.dp)
                .clip(RoundedCornerShape(if (onToggle != null) 16.dp else 12.dp))
                .background(
                    when {
                        // Interactive active chips must be tested before the plain active case, or
                        // they would fall through to the soft read-only color.
                        active && onToggle != null -> WakeColors.primary
                        active -> WakeColors.primarySoft
                        else -> WakeColors.surface
                    }
                )
                .then(
                    if (!active) Modifier.border(1.5.dp, WakeColors.outline, RoundedCornerShape(if (onToggle != null) 16.dp else 12.dp))
                    else Modifier
                )
                .then(
                    if (onToggle != null) Modifier.toggleable(
                        value = active,
                        role = Role.Checkbox,
                        onValueChange = { onToggle(index) },
                    ) else Modifier
                )
            Box(chipMod, contentAlignment = Alignment.Center) {
                Text(
                    text = name,
                    style = MaterialTheme.typography.labelLarge,
                    color = when {
                        active && onToggle != null -> Color.White
                        active -> WakeColors.onPrimarySoft
                        else -> WakeColors.textMuted
                    },
                )
            }
        }
    }
}

/**
 * The volume-change broadcast action is written out as a literal string and registered below
 * together with the interruption-filter action.
 */
private const val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"

/**
 * Состояние звука будильника: перечитывается при возврате на экран,
 * при смене громкости и при смене режима «Не беспокоить».
 */
@Composable
fun rememberAudioStatus(): MutableState<AudioStatus> {
    val context = LocalContext.current
    // The first read happens once when this enters composition; later reads assign state.value,
    // which recomposes every reader.
    val state = remember { mutableStateOf(AudioStatus.read(context)) }
    // Keyed on Unit, so the status is re-read on every resume, catching changes made in system
    // settings while the screen was away. The pause callback is empty because there is nothing to
    // release.
    LifecycleResumeEffect(Unit) {
        state.value = AudioStatus.read(context)
        onPauseOrDispose { }
    }
    // Keyed on context: the receiver is registered while this is in composition and is registered
    // again if the context changes.
    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Whichever of the two actions arrived, the whole status is re-read using the
                // composable's context, not receiverContext.
                state.value = AudioStatus.read(context)
            }
        }
        val filter = IntentFilter(VOLUME_CHANGED_ACTION).apply {
            addAction("android.app.action.INTERRUPTION_FILTER_CHANGED")
        }
        // Registered as not exported, so broadcasts that other apps send explicitly to this
        // receiver are not delivered.
        ContextCompat.registerReceiver(
            context, receiver, filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Each registration is paired with this unregister on dispose or on a context change, so
        // receivers do not pile up.
        onDispose { context.unregisterReceiver(receiver) }
    }
    // Returned as MutableState, so callers can also assign value themselves.
    return state
}

@Composable
fun AlarmVolumeSlider(
    audio: AudioStatus,
    color: Color,
    onVolumeChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn when there is no range, which also keeps steps from going negative.
    if (audio.max <= audio.min) return
    // Steps of max - min - 1 give one stop per integer level: min 1 and max 7 give 5 steps, so 7
    // positions. Rounded values equal to audio.current are dropped, so the callback fires only
    // when the level really changes.
    Slider(
        value = audio.current.toFloat().coerceIn(audio.min.toFloat(), audio.max.toFloat()),
        onValueChange = { value ->
            val level = value.roundToInt()
            if (level != audio.current) onVolumeChange(level)
        },
        valueRange = audio.min.toFloat()..audio.max.toFloat(),
        steps = audio.max - audio.min - 1,
        colors = SliderDefaults.colors(
            thumbColor = color,
            activeTrackColor = color,
            activeTickColor = Color.Transparent,
            inactiveTrackColor = WakeColors.track,
            inactiveTickColor = Color.Transparent,
        ),
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) {
                contentDescription = "Громкость будильника"
            },
    )
}

@Composable
fun VolumeBanner(audio: AudioStatus, onVolumeChange: (Int) -> Unit) {
    // Total silence overrides every volume check, because in that mode the alarm will not sound at
    // any level.
    val silenced = audio.dnd == DndMode.TotalSilence
    val (bg, fg) = when {
        // Silence and minimum volume share the danger color, quiet gets the muted color and
        // anything else the success color. The text below follows the same order of checks.
        silenced || audio.isMinimum -> WakeColors.primarySoft to WakeColors.danger
        audio.isQuiet -> WakeColors.primarySoft to WakeColors.onPrimarySoft
        else -> WakeColors.successSoft to WakeColors.successText
    }
    val text = when {
        silenced -> "Не беспокоить: полная тишина — будильник не прозвучит"
        audio.isMinimum -> "Будильник почти не слышно — прибавьте громкость"
        audio.isQuiet -> "Будильник тихий — прибавьте громкость"
        else -> "Громкость будильника — хорошо слышно"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the text next to it already states the status.
        Icon(WakeIcons.speaker, null, tint = fg, modifier = Modifier.size(22.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = text,
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.W700),
                color = fg,
            )
            // When AudioStatus has no usable range, the slider draws nothing and only the message
            // remains.
            AlarmVolumeSlider(audio = audio, color = fg, onVolumeChange = onVolumeChange)
        }
    }
}

/** Диалог выбора времени будильника в 24-часовом формате. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WakeTimeDialog(
    hour: Int,
    minute: Int,
    onDismiss: () -> Unit,
    onConfirm: (hour: Int, minute: Int) -> Unit,
) {
    // The initial hour and minute are used only when the state is first remembered. Confirm reads
    // the picker's current values at the moment of the click.
    val state = rememberTimePickerState(initialHour = hour, initialMinute = minute, is24Hour = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(state.hour, state.minute) }) { Text("Готово") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        text = { TimePicker(state = state) },
        containerColor = WakeColors.surface,
    )
}

@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Neither button closes the dialog itself, so the caller must stop showing it in onConfirm and
    // onDismiss. The confirm label is drawn in the danger color.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(confirmText, color = WakeColors.danger, style = MaterialTheme.typography.labelLarge)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text(title, color = WakeColors.text, style = MaterialTheme.typography.titleLarge) },
        text = { Text(message, color = WakeColors.textMuted, style = MaterialTheme.typography.bodyMedium) },
        containerColor = WakeColors.surface,
    )
}

/** Круглая кнопка-иконка; в выключенном состоянии иконка приглушена. */
@Composable
fun RowIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tint: Color = WakeColors.text,
) {
    // 44dp with 10dp padding leaves 24dp for the icon, and the 50 percent corner makes the box a
    // circle. When disabled, clicks are ignored.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(50))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When the button is disabled, the caller's tint is replaced by the outline color.
        Icon(icon, contentDescription, tint = if (enabled) tint else WakeColors.outline)
    }
}
