/*
 * Renders the section where the user picks the one person who wakes them for an alarm, and reports
 * each change through onChange as a list of at most one LocalPerson. The first entry of selected
 * is the current person, and every connected person other than them becomes a selectable card.
 * Picking someone when nobody is selected applies at once, while replacing or removing the current
 * person goes through a ConfirmDialog. Two rememberSaveable values, the pending swap id and the
 * drop flag, track which dialog is open, and each is reset before onChange fires on confirm.
 */
package app.fenvimex.ui.access

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.fenvimex.data.alarms.LocalPerson
import app.fenvimex.data.api.Person
import app.fenvimex.ui.Avatar
import app.fenvimex.ui.ConfirmDialog
import app.fenvimex.ui.RowIconButton
import app.fenvimex.ui.WakeCard
import app.fenvimex.ui.WakeIcons
import app.fenvimex.ui.theme.WakeColors

/** Секция «Кто будит». */
@Composable
fun PeopleSection(
    selected: List<LocalPerson>,
    connected: List<Person>,
    onChange: (List<LocalPerson>) -> Unit,
) {
    // Only the first entry counts, so any further entries in selected are neither shown nor kept
    // once a new choice is reported.
    val current = selected.firstOrNull()
    // Matching is by id, so with no current person every connected person is offered; for example,
    // connected ids 1, 2, 3 with current id 2 give choices 1 and 3.
    val choices = connected.filter { current == null || it.id != current.id }
    // Кого выбрали на замену текущему (ждёт подтверждения в диалоге).
    val pendingSwap = rememberSaveable { mutableStateOf<Long?>(null) }
    // True while the remove-current dialog is open; like pendingSwap, rememberSaveable keeps it
    // across configuration changes.
    val confirmDropSelf = rememberSaveable { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Кто будит", color = WakeColors.textMuted, style = MaterialTheme.typography.labelLarge)
        if (current != null) {
            // Текущий человек — в отдельной карточке. Иконка корзины
            // отключает его от этого будильника (с подтверждением в диалоге ниже).
            WakeCard {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(current.name, size = 40.dp)
                    Column(Modifier.weight(1f)) {
                        Text(current.name, color = WakeColors.text, style = MaterialTheme.typography.titleMedium)
                        Text("Записывает голос для этого будильника", color = WakeColors.textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    RowIconButton(
                        icon = WakeIcons.trash,
                        contentDescription = "Отключить от будильника",
                        onClick = { confirmDropSelf.value = true },
                        tint = WakeColors.danger,
                    )
                }
            }
        } else if (choices.isEmpty()) {
            // Shown only when nobody is selected and nobody else is connected, since otherwise the
            // section would hold just its heading.
            Text(
                "Пока никого. Пригласите близкого человека — кто примет приглашение, того можно выбрать для любого будильника.",
                color = WakeColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (choices.isNotEmpty()) {
            // The prompt wording depends on whether someone is already selected, and neither
            // prompt appears when there are no choices.
            Text(
                if (current == null) "Будить может один человек — выберите кого" else "Или выбрать другого",
                color = WakeColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        for (person in choices) {
            // Тёплая карточка на каждого, кого можно выбрать: нажатие сразу
            // выбирает его, а при уже выбранном человеке просит подтвердить замену.
            WakeCard(color = WakeColors.surfaceWarm, onClick = {
                if (current == null) onChange(listOf(LocalPerson(person.id, person.name)))
                else pendingSwap.value = person.id
            }) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(person.name, size = 36.dp)
                    Text(person.name, modifier = Modifier.weight(1f), color = WakeColors.textMuted, style = MaterialTheme.typography.titleMedium)
                    Icon(WakeIcons.plus, contentDescription = "Выбрать", modifier = Modifier.size(20.dp), tint = WakeColors.primaryText)
                }
            }
        }
    }
    // Looked up again in the current choices on every recomposition, so if the pending id is no
    // longer among them, for instance after connected changes, no dialog appears even though the
    // id stays stored.
    val swapTarget = choices.firstOrNull { it.id == pendingSwap.value }
    if (current != null && swapTarget != null) {
        // Confirming clears the pending id first so the dialog closes, then reports the new person
        // as the only entry; dismissing only clears the id.
        ConfirmDialog(
            title = "Будить будет ${swapTarget.name}?",
            message = "${current.name} больше не будет будить вас этим будильником, а запись удалится.",
            confirmText = "Заменить",
            onConfirm = {
                pendingSwap.value = null
                onChange(listOf(LocalPerson(swapTarget.id, swapTarget.name)))
            },
            onDismiss = { pendingSwap.value = null },
        )
    }
    // Also guarded by current, so a flag left true after the current person is gone shows no
    // dialog.
    if (current != null && confirmDropSelf.value) {
        // Confirming reports an empty list, which means no one is selected for this alarm.
        ConfirmDialog(
            title = "Отключить от будильника?",
            message = "${current.name} больше не будет будить вас этим будильником. " +
                "Запись удалится, а будильник зазвонит обычной мелодией.",
            confirmText = "Отключить",
            onConfirm = {
                confirmDropSelf.value = false
                onChange(emptyList())
            },
            onDismiss = { confirmDropSelf.value = false },
        )
    }
}
