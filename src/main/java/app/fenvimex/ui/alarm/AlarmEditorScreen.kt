/*
 * Shows the editor for a single alarm and sends every edit to an AlarmEditorViewModel created for
 * that alarm id. The screen reads the time, weekdays, people, error text and the isNew and missing
 * flags from the model, and calls the model's setter methods when the user changes something.
 * Saving and deleting go through model.save and model.delete, which receive the caller's onSaved
 * and onDeleted callbacks. Whether the time picker and the delete confirmation are open is kept in
 * local saveable flags. Both dialogs are drawn after the scrolling column, on top of it.
 */
package app.fenvimex.ui.alarm

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.log.TimeText
import app.fenvimex.ui.ConfirmDialog
import app.fenvimex.ui.PillButton
import app.fenvimex.ui.PillStyle
import app.fenvimex.ui.WakeCard
import app.fenvimex.ui.WakeTimeDialog
import app.fenvimex.ui.WeekdayChips
import app.fenvimex.ui.access.PeopleSection
import app.fenvimex.ui.theme.WakeColors
import app.fenvimex.ui.theme.lora

/**
 * Cancel calls onCancel directly, so nothing is saved on that path. Saving and deleting hand
 * onSaved, which takes a Long, and onDeleted to the model rather than calling them here.
 */
@Composable
fun AlarmEditorScreen(
    alarmId: Long,
    onCancel: () -> Unit,
    onSaved: (Long) -> Unit,
    onDeleted: () -> Unit,
) {
    // Keyed by the alarm id, so each alarm gets its own ViewModel.
    val model: AlarmEditorViewModel = viewModel(
        key = "alarm-editor-$alarmId",
        initializer = {
            val application: Application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!
            AlarmEditorViewModel(application, alarmId)
        },
    )
    // Only choices.people is read, as the list of people offered in PeopleSection, and it updates
    // while the flow emits.
    val choices by model.choices.collectAsStateWithLifecycle()
    // rememberSaveable keeps the two dialog flags across recreation, so an open picker or
    // confirmation stays open.
    var showTime by rememberSaveable { mutableStateOf(false) }
    var showDelete by rememberSaveable { mutableStateOf(false) }

    // The background is applied before verticalScroll, so it fills the viewport. The system-bar
    // and outer padding come after it, so they sit inside the scrolled content and scroll with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WakeColors.background)
            .verticalScroll(rememberScrollState())
            .systemBarsPadding()
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        // Header: cancel · title · done.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Отмена",
                color = WakeColors.textMuted,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onCancel)
                    .padding(8.dp),
            )
            // weight(1f) gives the title all the width left between Cancel and Done.
            // TextAlign.Center centres the text within that space, not across the whole row.
            Text(
                if (model.isNew) "Новый будильник" else "Будильник",
                color = WakeColors.text,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
            // When the alarm is missing, Done turns faint and clickable is disabled, so save
            // cannot be reached from the header.
            Text(
                "Готово",
                color = if (model.missing) WakeColors.textFaint else WakeColors.primaryText,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = !model.missing) { model.save(onSaved) }
                    .padding(8.dp),
            )
        }

        // For a missing alarm only the header and this notice are composed.
        if (model.missing) {
            Text(
                "Этого будильника больше нет",
                color = WakeColors.textMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // This exits only the Column content lambda. The dialog blocks after the Column are
            // still evaluated.
            return@Column
        }

        // Time; tap to open the time picker.
        WakeCard(onClick = { showTime = true }) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // TimeText.clock builds the large time display from the model's hour and minute.
                Text(
                    TimeText.clock(model.hour, model.minute),
                    color = WakeColors.text,
                    style = TextStyle(
                        fontFamily = lora,
                        fontWeight = FontWeight.W600,
                        fontSize = 72.sp,
                        lineHeight = 80.sp,
                    ),
                )
                Text(
                    "Нажмите, чтобы изменить время",
                    color = WakeColors.textFaint,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Repeats: the weekday chips.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "Повторять",
                color = WakeColors.textMuted,
                style = MaterialTheme.typography.labelLarge,
            )
            // The chips show model.weekdays and toggle a day through model::toggleDay. The label
            // below is Weekdays.label for the same value with only its first character
            // title-cased.
            WeekdayChips(mask = model.weekdays, onToggle = model::toggleDay)
            // Spell out the chosen days as text.
            Text(
                Weekdays.label(model.weekdays).replaceFirstChar { it.titlecase() },
                color = WakeColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The current selection comes from the model and is replaced through updatePeople, while
        // the people that can be chosen come from choices.
        PeopleSection(
            selected = model.people,
            connected = choices.people,
            onChange = model::updatePeople,
        )

        // The error line is shown only while model.error is non-null, just above the save button.
        model.error?.let { message ->
            Text(message, color = WakeColors.danger, style = MaterialTheme.typography.bodySmall)
        }

        // Save, then delete for an existing alarm.
        PillButton(
            text = "Сохранить будильник",
            onClick = { model.save(onSaved) },
            modifier = Modifier.fillMaxWidth(),
            height = 56.dp,
        )
        // Delete is offered only for an existing alarm. It first opens a confirmation instead of
        // deleting straight away.
        if (!model.isNew) {
            PillButton(
                text = "Удалить будильник",
                onClick = { showDelete = true },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.Quiet,
            )
        }
    }

    // Confirming stores the new hour and minute through setTime before closing. Dismissing closes
    // the picker and leaves the time unchanged.
    if (showTime) {
        WakeTimeDialog(
            hour = model.hour,
            minute = model.minute,
            onDismiss = { showTime = false },
            onConfirm = { h, m -> model.setTime(h, m); showTime = false },
        )
    }

    // The confirm handler clears the flag first, so the dialog closes, and then calls model.delete
    // with onDeleted. The message warns that the alarm's recording is removed along with it.
    if (showDelete) {
        ConfirmDialog(
            title = "Удалить будильник?",
            message = "Запись, сделанная для этого будильника, удалится вместе с ним.",
            confirmText = "Удалить",
            onConfirm = { showDelete = false; model.delete(onDeleted) },
            onDismiss = { showDelete = false },
        )
    }
}
