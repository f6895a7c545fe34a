/*
 * Builds the home feed from HomeViewModel's state flow and the session account: the user's own
 * alarms, alarms other people shared for a voice recording, and status banners. On every resume
 * the screen asks the model to refresh. On first composition on Android 13+ it may ask for
 * notification permission, then lays out a scrolling column of cards. Card actions either leave
 * through the navigation callbacks or call the model's setEnabled, delete and refresh. The only
 * screen-local state is selectedId, the one card showing delete controls. The floating add button
 * lies over the column and hides at the alarm limit.
 */
package app.fenvimex.ui.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.fenvimex.data.alarms.LocalAlarm
import app.fenvimex.data.alarms.LocalAlarmStore
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.data.api.ClipInfo
import app.fenvimex.data.api.ClipStatus
import app.fenvimex.data.api.SharedAlarm
import app.fenvimex.data.session.SessionStore
import app.fenvimex.diag.AudioStatus
import app.fenvimex.ui.Avatar
import app.fenvimex.ui.IconCircleButton
import app.fenvimex.ui.PillButton
import app.fenvimex.ui.PillStyle
import app.fenvimex.ui.Plurals
import app.fenvimex.ui.WakeCard
import app.fenvimex.ui.WakeIcons
import app.fenvimex.ui.WakeToggle
import app.fenvimex.ui.displayTime
import app.fenvimex.ui.rememberAudioStatus
import app.fenvimex.ui.VolumeBanner
import app.fenvimex.ui.theme.WakeColors
import app.fenvimex.ui.theme.lora

/**
 * Stateless about navigation: every route change goes out through a callback. The model defaults
 * to viewModel(), scoped to the nearest ViewModelStoreOwner, so a caller can pass its own
 * instance.
 */
@Composable
fun HomeScreen(
    onSettings: () -> Unit,
    onOpenAlarm: (Long) -> Unit,
    onNewAlarm: () -> Unit,
    onRecord: (SharedAlarm) -> Unit,
    onEnterCode: () -> Unit,
    onSubscribe: () -> Unit,
    model: HomeViewModel = viewModel()
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and each
    // new HomeState emission recomposes the whole column.
    val state by model.state.collectAsStateWithLifecycle()
    // A null account means no session, and then the no-access card below is not shown.
    val account by SessionStore.account.collectAsStateWithLifecycle()
    // A mutable holder: it is read through .value for the banner and written back in the banner's
    // callback after a volume change.
    val audioStatus = rememberAudioStatus()
    // Карточка, по которой сделан долгий тап, — у неё видна кнопка «удалить».
    var selectedId by rememberSaveable { mutableStateOf<Long?>(null) }

    // Каждый возврат на экран — свежие данные.
    LifecycleResumeEffect(Unit) {
        // Keyed on Unit, so recomposition never restarts the effect; only lifecycle resume events
        // do, including the first resume after entering composition.
        model.refresh()
        // LifecycleResumeEffect requires this as its last statement; refresh leaves nothing that
        // must be undone on pause.
        onPauseOrDispose { }
    }

    // Android 13+: если разрешения на уведомления нет — запросить его.
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // The result callback is empty, so the screen behaves the same whether the user grants or
    // denies the permission.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    // LaunchedEffect(Unit) runs when HomeScreen enters composition, not on recomposition, so the
    // check repeats only when the screen is composed anew.
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip both the check and the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // The Box lets AddButton float above the scrolling column instead of taking a place in its
    // flow.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(WakeColors.background)
    ) {
        // Padding comes after verticalScroll, so the system-bar insets and margins scroll with the
        // content. spacedBy adds its 20dp gap only between children that are actually emitted, so
        // hidden banners leave no empty space.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .systemBarsPadding()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Header(
                onShare = { shareApp(context) },
                onSettings = onSettings
            )

            // Есть аккаунт, но доступа в нём нет — карточка ведёт к подписке.
            val noAccess = account != null && account?.hasAccess == false
            // account?.hasAccess == false is true only for a non-null account whose hasAccess is
            // exactly false. A missing account or one with access shows nothing.
            if (noAccess) {
                WakeCard(onClick = onSubscribe, color = WakeColors.primarySoft) {
                    Text(
                        text = "Пробный период закончился. Будильники пока не поднимаются — новый можно завести сразу после обновления подписки.",
                        color = WakeColors.onPrimarySoft,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // Предупреждение о громкости; после изменения уровень перечитывается.
            VolumeBanner(audioStatus.value) { bar ->
                AudioStatus.set(context, bar)
                // The level is read back after setting it rather than storing bar directly, so the
                // banner shows whatever AudioStatus.read reports after the change.
                audioStatus.value = AudioStatus.read(context)
            }

            // Оффлайн — предупреждаем об этом.
            if (state.offline) {
                // This card has no onClick, so it only informs. It can appear together with the
                // error card below, since the two flags are independent.
                WakeCard(color = WakeColors.surfaceWarm) {
                    Text(
                        text = "Нет связи, показываем сохранённое. Попробуем обновить, когда появится интернет.",
                        color = WakeColors.text,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // Shown only while error is non-null. Retry calls the same refresh that runs on
            // resume.
            state.error?.let { message ->
                WakeCard(color = WakeColors.primarySoft) {
                    Text(
                        text = message,
                        color = WakeColors.onPrimarySoft,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    PillButton(
                        text = "Повторить",
                        onClick = model::refresh,
                        style = PillStyle.Outline
                    )
                }
            }

            // Идёт загрузка, а списков ещё нет.
            if (state.syncing && state.own.isEmpty() && state.shared.isEmpty()) {
                // Shown only when nothing at all is on screen yet. If cached lists exist during a
                // sync, they are drawn without this text.
                Text(
                    text = "Загружаем будильники…",
                    color = WakeColors.textMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            if (state.own.isNotEmpty()) {
                Section(title = "Мои будильники") {
                    // Each card compares its id with selectedId, so at most one card shows the
                    // delete controls at a time.
                    state.own.forEach { alarm ->
                        OwnAlarmCard(
                            alarm = alarm,
                            deleteShown = selectedId == alarm.id,
                            onOpen = {
                                // Пока выбрана карточка под «удалить», тап гасит выбор
                                // вместо открытия будильника.
                                if (selectedId != null) {
                                    // A tap on any card, not only the selected one, just clears
                                    // the selection. The first tap after a long press therefore
                                    // never opens an alarm.
                                    selectedId = null
                                } else {
                                    // Reached only when no card is selected; the alarm id goes to
                                    // the caller's route.
                                    onOpenAlarm(alarm.id)
                                }
                            },
                            onLongPress = {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                selectedId = alarm.id
                            },
                            onToggle = { on -> model.setEnabled(alarm, on) },
                            onDelete = {
                                selectedId = null
                                model.delete(alarm)
                            },
                            onKeep = { selectedId = null }
                        )
                    }
                }
            }

            // Лимит — 5 будильников.
            if (state.own.size >= LocalAlarmStore.MAX_ALARMS) {
                // This condition is the exact complement of the one that shows AddButton. At
                // MAX_ALARMS or more, the hint replaces the plus button.
                Text(
                    text = "Это максимум — 5 будильников. Чтобы завести новый, удалите ненужный (долгое нажатие на карточку).",
                    color = WakeColors.textMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            if (state.shared.isNotEmpty()) {
                Section(title = "Вас просят разбудить") {
                    // Shared alarms offer only the recording action; they cannot be opened,
                    // toggled or deleted from here.
                    state.shared.forEach { alarm ->
                        SharedAlarmCard(
                            alarm = alarm,
                            onRecordVoice = { onRecord(alarm) }
                        )
                    }
                }
            }

            // «Пусто» только когда данные загружены и пришло ничего — не рисуем,
            // пока идёт синхронизация, и не поверх ошибки.
            if (
                state.loaded &&
                !state.syncing &&
                state.error == null &&
                state.own.isEmpty() &&
                state.shared.isEmpty()
            ) {
                // All five conditions must hold. For example, with loaded=true, syncing=false,
                // error=null and both lists empty, the card shows. The loaded flag starts false in
                // HomeState, so the empty card does not flash before the first load completes.
                WakeCard {
                    Text(
                        text = "Здесь будет ваш первый и главный будильник. Задайте время и выберите, чей голос хотите услышать: свой, друга или кого-то из семьи.",
                        color = WakeColors.text,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // Вход по коду приглашения.
            PillButton(
                text = "У меня есть код приглашения",
                onClick = onEnterCode,
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.Quiet
            )

            // Чтобы последняя карточка не пряталась под плавающей кнопкой.
            Spacer(modifier = Modifier.height(72.dp))
        }

        // Кнопка «+» — пока не набран лимит в 5 будильников.
        if (state.own.size < LocalAlarmStore.MAX_ALARMS) {
            // Aligned to the Box's bottom end, with navigationBarsPadding keeping it above the
            // navigation bar. The 72dp spacer at the column's end lets the last card scroll clear
            // of it.
            AddButton(
                onClick = onNewAlarm,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .navigationBarsPadding()
                    .padding(end = 20.dp, bottom = 28.dp)
            )
        }
    }
}

@Composable
private fun Header(onShare: () -> Unit, onSettings: () -> Unit) {
    // The title column takes weight 1f, so it fills the remaining width and pushes the two icon
    // buttons to the end of the row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Разбуди меня",
                color = WakeColors.textMuted,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = "Будильники",
                color = WakeColors.text,
                style = TextStyle(
                    fontFamily = lora,
                    fontWeight = FontWeight.W600,
                    fontSize = 30.sp,
                    lineHeight = 36.sp
                )
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconCircleButton(
                icon = WakeIcons.share,
                contentDescription = "Рассказать о приложении",
                onClick = onShare
            )
            IconCircleButton(
                icon = WakeIcons.settings,
                contentDescription = "Настройки",
                onClick = onSettings
            )
        }
    }
}

// Плавающая круглая кнопка «+» с мягким свечением цвета Primary.
@Composable
private fun AddButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so its alignment and padding sit outside the 64dp circle.
    // The shadow is applied before clip so the glow is drawn outside the circle rather than cut
    // off. clickable comes after clip, so the ripple stays within the circle.
    Box(
        modifier = modifier
            .size(64.dp)
            .shadow(elevation = 12.dp, shape = CircleShape, ambientColor = WakeColors.primary, spotColor = WakeColors.primary)
            .clip(CircleShape)
            .background(WakeColors.primary)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = WakeIcons.plus,
            contentDescription = "Новый будильник",
            modifier = Modifier.size(28.dp),
            tint = Color.White
        )
    }
}

/**
 * Shared wrapper for both lists. The title and the cards from content are spaced 12dp apart, and
 * content runs in ColumnScope so children can use column modifiers.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = title,
            color = WakeColors.textMuted,
            style = MaterialTheme.typography.labelLarge
        )
        content()
    }
}

@Composable
private fun OwnAlarmCard(
    alarm: LocalAlarm,
    deleteShown: Boolean,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
    onToggle: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onKeep: () -> Unit
) {
    // One color for both the time and the weekday label, so a disabled alarm looks dimmed as a
    // whole.
    val textColor = if (alarm.enabled) WakeColors.text else WakeColors.textFaint

    // Both gestures pass straight to HomeScreen, which decides whether a tap opens the alarm or
    // clears a selection.
    WakeCard(
        onClick = onOpen,
        onLongClick = onLongPress
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = displayTime(alarm.clock),
                    color = textColor,
                    style = TextStyle(
                        fontFamily = lora,
                        fontWeight = FontWeight.W600,
                        fontSize = 46.sp,
                        lineHeight = 50.sp
                    )
                )
                Text(
                    text = Weekdays.label(alarm.weekdays),
                    color = textColor,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The card keeps no checked state of its own. The switch reports the new value through
            // onToggle, and its position changes only when state.own brings an updated alarm.
            WakeToggle(checked = alarm.enabled, onCheckedChange = onToggle)
        }

        // Сколько готовых записей у будильника.
        if (alarm.readyClipsCount > 0) {
            // Drawn only when at least one clip is ready; Plurals.records chooses the wording for
            // that count. Both icons have null descriptions, so screen readers read only the text.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(WakeColors.primarySoft)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(
                    imageVector = WakeIcons.envelope,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = WakeColors.onPrimarySoft
                )
                Text(
                    text = Plurals.records(alarm.readyClipsCount),
                    modifier = Modifier.weight(1f),
                    color = WakeColors.onPrimarySoft,
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontWeight = FontWeight.W700
                    )
                )
                Icon(
                    imageVector = WakeIcons.chevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = WakeColors.onPrimarySoft
                )
            }
        } else {
            // With no ready clips, the hint depends on whether anyone is attached to the alarm.
            // Non-empty people means someone is chosen but has not recorded yet.
            Text(
                text = if (alarm.people.isNotEmpty()) {
                    "Пока никто не записал"
                } else {
                    "Выберите, кто будит, или пригласите близкого человека"
                },
                color = WakeColors.textMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // После долгого нажатия — кнопка удаления и отмена.
        if (deleteShown) {
            // Rendered inside the same card under its content, so the delete controls stay
            // visually tied to the alarm they act on.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The delete button takes the remaining row width through weight, while Cancel
                // keeps its natural width.
                DeleteButton(onClick = onDelete, modifier = Modifier.weight(1f))
                PillButton(
                    text = "Отмена",
                    onClick = onKeep,
                    style = PillStyle.Quiet
                )
            }
        }
    }
}

@Composable
private fun DeleteButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) is a percentage, so the 48dp-high row gets fully rounded pill ends.
    // The caller's modifier comes first so the weight from the row applies.
    Row(
        modifier = modifier
            .height(48.dp)
            .clip(RoundedCornerShape(50))
            .background(WakeColors.danger)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)
    ) {
        Icon(
            imageVector = WakeIcons.trash,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
        Text(
            text = "Удалить будильник",
            color = Color.White,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

@Composable
private fun SharedAlarmCard(alarm: SharedAlarm, onRecordVoice: () -> Unit) {
    // This card has no onClick; only the record or re-record button reacts to touch.
    WakeCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Avatar(name = alarm.ownerName)
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = alarm.ownerName,
                    color = WakeColors.text,
                    style = MaterialTheme.typography.titleMedium
                )
                // The subtitle joins the weekday label and the formatted time with a comma, in
                // that order.
                Text(
                    text = "${Weekdays.label(alarm.weekdays)}, ${displayTime(alarm.time)}",
                    color = WakeColors.textMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // Copying into a local lets the compiler smart-cast it to non-null in the else branch.
        val myClip = alarm.myClip
        // With no clip, a full-width record button is the only action. Once a clip exists, its
        // status and a smaller re-record button replace it, and both buttons call the same
        // onRecordVoice.
        if (myClip == null) {
            PillButton(
                text = "Записать голос",
                onClick = onRecordVoice,
                modifier = Modifier.fillMaxWidth()
            )
        } else {
            // Destructures the text-and-color Pair returned by clipStatus.
            val (statusText, statusColor) = clipStatus(myClip)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = statusText,
                    modifier = Modifier.weight(1f),
                    color = statusColor,
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.W700)
                )
                PillButton(
                    text = "Перезаписать",
                    onClick = onRecordVoice,
                    style = PillStyle.Quiet,
                    height = 40.dp
                )
            }
        }
    }
}

/**
 * A when expression with no else must be exhaustive, so adding a ClipStatus value breaks the build
 * until it gets its own text and color here.
 */
private fun clipStatus(clip: ClipInfo): Pair<String, Color> = when (clip.status) {
    ClipStatus.Processing -> "Запись обрабатывается…" to WakeColors.textMuted
    ClipStatus.Ready -> "Ваша запись готова" to WakeColors.successText
    ClipStatus.Failed -> "Не получилось обработать запись" to WakeColors.danger
}

// «Рассказать о приложении» — системный шаринг короткого текста.
private fun shareApp(context: Context) {
    val text = "Меня будят голоса близких — «Разбуди меня», будильник с голосовыми сообщениями от тех, кого любишь."
    // ACTION_SEND with type text/plain and EXTRA_TEXT is the standard way to offer plain text to
    // any app that accepts it.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // createChooser shows the picker on every share instead of letting a remembered default app
    // take the text silently.
    context.startActivity(Intent.createChooser(send, "Рассказать о приложении"))
}
