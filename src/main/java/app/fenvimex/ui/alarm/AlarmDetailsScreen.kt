/*
 * Shows one alarm's details, reading everything from an AlarmDetailsViewModel that is created per
 * alarm id and refreshed each time the screen resumes. Its state flow drives the layout: a header
 * with the enable toggle, the time and weekdays, then the summary, replay, people and volume
 * sections, and the edit button. The toggle writes back through setEnabled, and the other actions
 * are passed up through the navigation callbacks. Two private composables, SealedCard and
 * PeopleCard, render the recording summary and the wakers from plain values taken off the alarm.
 * Audio status is the one piece of state kept outside the view model: the volume banner sets it
 * and then reads it back.
 */
package app.fenvimex.ui.alarm

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.fenvimex.data.alarms.LocalAlarm
import app.fenvimex.data.alarms.LocalPerson
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.data.rings.RingHistory
import app.fenvimex.diag.AudioStatus
import app.fenvimex.log.TimeText
import app.fenvimex.ui.Avatar
import app.fenvimex.ui.IconCircleButton
import app.fenvimex.ui.PillButton
import app.fenvimex.ui.PillStyle
import app.fenvimex.ui.Plurals
import app.fenvimex.ui.WakeCard
import app.fenvimex.ui.WakeIcons
import app.fenvimex.ui.WakeToggle
import app.fenvimex.ui.WeekdayChips
import app.fenvimex.ui.VolumeBanner
import app.fenvimex.ui.displayTime
import app.fenvimex.ui.rememberAudioStatus
import app.fenvimex.ui.theme.WakeColors
import app.fenvimex.ui.theme.lora

/**
 * Alarm details: on/off toggle, time and weekdays, a summary of the recordings waiting for the
 * alarm, a replay entry for the latest ring, the people who wake the user and the volume banner.
 */
@Composable
fun AlarmDetailsScreen(
    alarmId: Long,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onAccess: (LocalAlarm) -> Unit,
    onReplay: () -> Unit,
) {
    // The key includes alarmId, so each alarm gets its own view model instance in the store
    // instead of reusing one created for a different id.
    val model: AlarmDetailsViewModel = viewModel(
        key = "alarm-details-$alarmId",
        factory = viewModelFactory {
            initializer {
                // The Application comes from the creation extras under APPLICATION_KEY, because
                // the initializer has no other route to a context for the AndroidViewModel-style
                // constructor.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application
                AlarmDetailsViewModel(app, alarmId)
            }
        },
    )
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so
    // updates are not gathered while the screen is hidden.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val audioState = rememberAudioStatus()

    // Because the key is Unit, the effect is not restarted by recomposition. refresh() runs every
    // time the lifecycle reaches RESUMED, for example on returning from the edit or access
    // screens. The API requires onPauseOrDispose, which is empty here.
    LifecycleResumeEffect(Unit) {
        model.refresh()
        onPauseOrDispose {}
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WakeColors.background)
            .verticalScroll(rememberScrollState())
            .systemBarsPadding()
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button is kept outside the null check on the alarm, so navigation still
            // works while loading or after the alarm is gone.
            IconCircleButton(WakeIcons.back, "Назад", onBack)
            Text(
                "Будильник",
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                color = WakeColors.text,
                style = MaterialTheme.typography.titleMedium,
            )
            // With no alarm, a 52dp spacer takes the toggle's place, so the weighted title keeps a
            // fixed slot on the right.
            state.alarm?.let { alarm ->
                WakeToggle(checked = alarm.enabled, onCheckedChange = model::setEnabled)
            } ?: Spacer(Modifier.size(52.dp))
        }

        val alarm = state.alarm
        // Until the first load finishes, nothing is shown below the header. Once loaded with a
        // null alarm, the "no longer exists" text appears. In both cases return@Column skips the
        // rest of the content.
        if (alarm == null) {
            if (state.loaded) {
                Text(
                    "Этого будильника больше нет",
                    color = WakeColors.textMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            return@Column
        }

        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The large time is drawn in the faint color when the alarm is disabled, matching the
            // toggle state.
            Text(
                displayTime(alarm.clock),
                color = if (alarm.enabled) WakeColors.text else WakeColors.textFaint,
                style = TextStyle(
                    fontSize = 80.sp,
                    fontWeight = FontWeight.W600,
                    fontFamily = lora,
                    lineHeight = 84.sp,
                ),
            )
            // The chips and the text label both derive from the same weekdays value, so they
            // cannot disagree.
            WeekdayChips(alarm.weekdays)
            Text(
                Weekdays.label(alarm.weekdays),
                color = WakeColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Only counts and the enabled flag are passed, so the card can report recordings without
        // touching their content.
        SealedCard(alarm.readyClipsCount, alarm.people.size, alarm.enabled)

        // The latest ring is looked up again whenever the alarm fires
        remember(alarm.id, alarm.lastFiredAt) { RingHistory.latestFor(context, alarm.id) }?.let { latest ->
            WakeCard(onClick = onReplay) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Утренние записи",
                            color = WakeColors.text,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The subtitle joins the ring moment and a pluralized clip count. Three
                        // clips, for instance, go through Plurals.records(3).
                        Text(
                            "${TimeText.moment(latest.firedAt)} — ${Plurals.records(latest.clips.size)}",
                            color = WakeColors.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Icon(
                        WakeIcons.chevronRight,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = WakeColors.textMuted,
                    )
                }
            }
        }

        // The lambda captures the current alarm, so onAccess receives the full LocalAlarm rather
        // than just its id.
        PeopleCard(alarm.people) { onAccess(alarm) }

        // Changing the level re-reads the actual audio status
        VolumeBanner(audioState.value) {
            // The requested level is applied first and the status is read back afterwards, so the
            // banner shows whatever the system ended up with.
            AudioStatus.set(context, it)
            audioState.value = AudioStatus.read(context)
        }

        PillButton(
            "Изменить будильник",
            onClick = onEdit,
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.Outline,
            height = 54.dp,
        )
    }
}

/**
 * Summary of the recordings waiting for the alarm; nothing is played here.
 */
@Composable
private fun SealedCard(readyClips: Int, people: Int, enabled: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(WakeColors.surfaceWarm)
            .padding(horizontal = 22.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(WakeColors.surface),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                WakeIcons.envelope,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = WakeColors.primary,
            )
        }
        // A zero count shows the "nobody has recorded yet" placeholder. Any positive count goes
        // through Plurals.records.
        Text(
            if (readyClips == 0) "Пока никто не записал" else Plurals.records(readyClips),
            color = WakeColors.text,
            style = TextStyle(
                fontSize = 24.sp,
                fontWeight = FontWeight.W600,
                fontFamily = lora,
                lineHeight = 30.sp,
            ),
            textAlign = TextAlign.Center,
        )
        // The branches are checked in order and the first match wins. Two clips with the alarm
        // disabled gives the disabled note. Two clips enabled gives the "you will hear them" text.
        // Zero clips with one person gives the "a mark will appear" text, whatever the enabled
        // flag. Zero clips and zero people gives the invitation.
        Text(
            when {
                readyClips > 0 && !enabled ->
                    "Будильник выключен. Записи прозвучат, когда вы его включите."
                readyClips > 0 ->
                    "Вы услышите их, когда зазвонит будильник. А потом сможете переслушивать сколько захочется."
                people > 0 -> "Когда запись будет готова, здесь появится отметка — но не сама запись."
                else -> "Выберите, кто будит, или позовите близкого человека — он запишет голосовое сообщение."
            },
            color = WakeColors.textMuted,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/** Who wakes the user: up to three overlapping avatars and the names. */
@Composable
private fun PeopleCard(people: List<LocalPerson>, onClick: () -> Unit) {
    WakeCard(onClick = onClick) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An empty list shows a plus circle in the avatar slot, inviting the user to pick
            // someone.
            if (people.isEmpty()) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(WakeColors.primarySoft),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(WakeIcons.plus, null, Modifier.size(20.dp), tint = WakeColors.onPrimarySoft)
                }
            } else {
                Box {
                    // At most three avatars are drawn. Each 40dp avatar is shifted 28dp right of
                    // the previous one, so neighbours overlap by 12dp, and the surface-colored
                    // border separates them visually.
                    people.take(3).forEachIndexed { i, person ->
                        Avatar(
                            person.name,
                            Modifier
                                .offset(x = (i * 28).dp)
                                .border(3.dp, WakeColors.surface, CircleShape),
                            40.dp,
                        )
                    }
                    // offset does not change measured size, so this spacer gives the Box its real
                    // width: 40 + (n − 1) × 28, i.e. 40dp for one person and 96dp for three. This
                    // branch only runs for a non-empty list, so n is at least 1 and the width is
                    // never below 40dp.
                    Spacer(Modifier.size(width = (40 + (people.take(3).size - 1) * 28).dp, height = 40.dp))
                }
            }
            Column(Modifier.weight(1f)) {
                Text("Кто будит", color = WakeColors.text, style = MaterialTheme.typography.titleMedium)
                // The names list every person, even though only the first three avatars are drawn.
                Text(
                    if (people.isEmpty()) "Пока никого — выберите или пригласите близкого человека"
                    else people.joinToString(", ") { it.name },
                    color = WakeColors.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The chevron has no content description, since the whole card is the click target.
            Icon(WakeIcons.chevronRight, null, Modifier.size(20.dp), tint = WakeColors.textMuted)
        }
    }
}
