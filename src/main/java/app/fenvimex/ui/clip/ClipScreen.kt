/*
 * Shows one grant's alarm clip and lets the user record a voice message, play it back, send it,
 * replace it or delete it. ClipScreen gets a ClipViewModel for the grantId, collects its state and
 * shows one of four cards in a fixed order: recording, local draft, clip on the server, or empty.
 * All cards share one PreviewPlayer and compare their own key with its playingKey. Each path that
 * records, sends, discards, deletes or goes back calls player.stop() first. The microphone
 * permission is checked on each tap, and deleting goes through a confirmation dialog.
 */
package app.fenvimex.ui.clip

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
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
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.viewModelFactory
import app.fenvimex.data.alarms.Weekdays
import app.fenvimex.data.api.Api
import app.fenvimex.data.api.ClipInfo
import app.fenvimex.data.api.ClipKind
import app.fenvimex.data.api.ClipStatus
import app.fenvimex.ui.ConfirmDialog
import app.fenvimex.ui.IconCircleButton
import app.fenvimex.ui.PillButton
import app.fenvimex.ui.PillStyle
import app.fenvimex.ui.PreviewPlayer
import app.fenvimex.ui.WakeCard
import app.fenvimex.ui.WakeIcons
import app.fenvimex.ui.displayTime
import app.fenvimex.ui.durationText
import app.fenvimex.ui.rememberPreviewPlayer
import app.fenvimex.ui.theme.lora
import app.fenvimex.ui.theme.WakeColors
import kotlinx.coroutines.delay

/** «Ваша запись» — голосовое сообщение, которое владелец будильника услышит при звонке. */
@Composable
fun ClipScreen(
    grantId: Long,
    ownerName: String,
    time: String,
    weekdays: Int,
    onBack: () -> Unit,
) {
    // The key "clip-$grantId" gives each grant its own model in the store; without a key the store
    // returns one cached ClipViewModel whatever grantId is passed later.
    val model: ClipViewModel = viewModel(
        key = "clip-$grantId",
        factory = viewModelFactory {
            initializer {
                // The !! throws if the creation extras carry no Application, so this screen needs
                // a ViewModelStoreOwner whose default extras include APPLICATION_KEY.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!
                ClipViewModel(app, grantId)
            }
        },
    )
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes the
    // screen.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // A single player serves the draft and the server clip, so at most one of them is marked as
    // playing at a time.
    val player = rememberPreviewPlayer()
    // Both flags are held with remember only, so they reset when the activity is recreated.
    var permissionDenied by remember { mutableStateOf(false) }
    var askDelete by remember { mutableStateOf(false) }

    // If the permission is granted here, the flag clears and recording starts at once. If it is
    // refused, the warning below appears and nothing starts.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        permissionDenied = !granted
        if (granted) model.startRecording()
    }
    /** Микрофон нужен ровно в момент записи: спрашиваем по тапу. */
    val startRecording = {
        player.stop()
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) model.startRecording() else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // The background comes before systemBarsPadding, so it also fills the area behind the system
    // bars. The padding sits inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WakeColors.background)
            .verticalScroll(rememberScrollState())
            .systemBarsPadding()
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Stopping before onBack keeps the preview from playing on after the screen closes.
            IconCircleButton(WakeIcons.back, "Назад", {
                player.stop()
                onBack()
            })
            Column {
                Text("Ваша запись", style = MaterialTheme.typography.headlineMedium, color = WakeColors.text)
                // The subtitle joins the owner name, the weekday label and the formatted alarm
                // time, separated by " · " and ", ".
                Text(
                    "$ownerName · ${Weekdays.label(weekdays)}, ${displayTime(time)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = WakeColors.textMuted,
                )
            }
        }

        // While loading, only this placeholder shows; the cards, hints, errors and send button all
        // wait until loading ends.
        if (state.loading) {
            Text("Загружаем…", style = MaterialTheme.typography.bodyMedium, color = WakeColors.textMuted)
        } else {
            // Copying into local vals lets the when branches and the send button below smart-cast
            // draft and serverClip to non-null.
            val draft = state.draft
            val serverClip = state.serverClip
            // Order matters. While recording, nothing else shows. An unsent draft hides an
            // existing server clip, so with both present the user sees the draft until it is sent
            // or discarded.
            when {
                // recordingStartedAt must come from SystemClock.elapsedRealtime(), because
                // RecordingCard subtracts it from that clock.
                state.recording -> RecordingCard(
                    startedAt = state.recordingStartedAt,
                    onStop = { model.stopRecording() },
                )

                // Playback stops before discarding because the player may still be reading the
                // draft file.
                draft != null -> DraftCard(
                    draft = draft,
                    player = player,
                    onDiscard = {
                        player.stop()
                        model.discardDraft()
                    },
                    onRedo = startRecording,
                )

                // Delete only raises askDelete; the real deletion waits for the dialog at the
                // bottom.
                serverClip != null -> ServerClipCard(
                    clip = serverClip,
                    player = player,
                    onReplace = startRecording,
                    onDelete = { askDelete = true },
                )

                else -> EmptyVoiceCard(onRecord = startRecording)
            }

            // This hint shows in every state once loading has finished, including while recording.
            Text(
                "$ownerName услышит это, когда зазвонит будильник. До звонка запись можно " +
                    "послушать и перезаписать — прежняя удалится.",
                style = MaterialTheme.typography.bodyMedium,
                color = WakeColors.textMuted,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // This stays visible after a refusal until a later request is granted.
            if (permissionDenied) {
                Text(
                    "Без доступа к микрофону записать голос не получится — " +
                        "разрешите его в настройках телефона.",
                    style = MaterialTheme.typography.bodySmall,
                    color = WakeColors.danger,
                )
            }
            // Any error text from the model is shown word for word under the hints.
            state.error?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = WakeColors.danger)
            }

            // The send button exists only while there is a draft. During upload its label changes
            // and enabled is false.
            if (draft != null) {
                PillButton(
                    text = if (state.uploading) "Отправляем…" else "Отправить",
                    onClick = {
                        player.stop()
                        model.upload()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.uploading,
                    height = 56.dp,
                )
            }
            // The processing note covers two cases: the upload still running, or the server
            // reporting the clip as Processing.
            if (state.uploading || serverClip?.status == ClipStatus.Processing) {
                Text(
                    "Обрабатываем запись — это займёт немного времени, экран можно закрыть.",
                    style = MaterialTheme.typography.bodySmall,
                    color = WakeColors.textMuted,
                )
            }
        }
    }

    // The dialog sits outside the Column, so it draws over the screen instead of scrolling with
    // it. On confirm it closes first, then stops playback, then deletes.
    if (askDelete) {
        ConfirmDialog(
            title = "Удалить запись?",
            message = "$ownerName её не услышит — будильник зазвонит обычной мелодией.",
            confirmText = "Удалить",
            onConfirm = {
                askDelete = false
                player.stop()
                model.deleteServerClip()
            },
            onDismiss = { askDelete = false },
        )
    }
}

/** Пустое состояние — одна крупная кнопка, ничего лишнего. */
@Composable
private fun EmptyVoiceCard(onRecord: () -> Unit) {
    WakeCard {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only the round button reacts to taps; the "Записать" text below it is a plain label.
            RoundButton(
                icon = WakeIcons.mic,
                description = "Записать",
                onClick = onRecord,
                size = 96.dp,
                background = WakeColors.primary,
                tint = Color.White,
            )
            Text("Записать", style = MaterialTheme.typography.titleMedium, color = WakeColors.text)
            Text(
                "До минуты. Скажите что-нибудь тёплое.",
                style = MaterialTheme.typography.bodySmall,
                color = WakeColors.textMuted,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Shows the time since startedAt, updated on a timer, next to a fixed one-minute mark. The card
 * does not stop at that mark itself; only onStop ends the recording.
 */
@Composable
private fun RecordingCard(startedAt: Long, onStop: () -> Unit) {
    // It starts at the current clock, so the first frame already shows about zero.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Обновляем счётчик времени записи каждые 200 мс.
    LaunchedEffect(startedAt) {
        // The loop runs until the effect is cancelled, which happens when the card leaves the
        // screen or startedAt changes; delay is where cancellation takes effect. For example,
        // startedAt 1,000,000 and now 1,012,400 show durationText(12,400).
        while (true) {
            now = SystemClock.elapsedRealtime()
            delay(200L)
        }
    }
    WakeCard {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                durationText(now - startedAt),
                style = TextStyle(fontFamily = lora, fontWeight = FontWeight.W600, fontSize = 44.sp),
                color = WakeColors.text,
            )
            // This shows the one-minute limit as text only; nothing here enforces it.
            Text(
                "из ${durationText(60_000L)}",
                style = MaterialTheme.typography.bodySmall,
                color = WakeColors.textFaint,
            )
            RoundButton(
                icon = WakeIcons.stop,
                description = "Остановить",
                onClick = onStop,
                size = 88.dp,
                background = WakeColors.danger,
                tint = Color.White,
            )
            Text(
                "Идёт запись — нажмите, чтобы остановить",
                style = MaterialTheme.typography.bodySmall,
                color = WakeColors.textMuted,
            )
        }
    }
}

@Composable
private fun DraftCard(
    draft: ClipDraft,
    player: PreviewPlayer,
    onDiscard: () -> Unit,
    onRedo: () -> Unit,
) {
    // The draft's file path is its key in the player, so toggle and the playing check both use the
    // same string.
    val path = draft.file.path
    val playing = player.playingKey == path
    WakeCard {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The bars light up only while this draft is the one playing.
            Waveform(active = playing)
            Text(
                durationText(draft.durationMs),
                style = TextStyle(fontFamily = lora, fontWeight = FontWeight.W600, fontSize = 40.sp),
                color = WakeColors.text,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // This discards only the local draft, with no confirmation. Deleting the server
                // clip goes through the dialog instead.
                LabeledButton(WakeIcons.trash, "Удалить", onClick = onDiscard, tint = WakeColors.danger)
                LabeledButton(
                    icon = if (playing) WakeIcons.pause else WakeIcons.play,
                    label = if (playing) "Пауза" else "Послушать",
                    primary = true,
                    onClick = { player.toggle(path, Uri.fromFile(draft.file)) },
                )
                // Redo uses the same permission-checking start as the empty card, so a refused
                // permission leaves the current draft as it is.
                LabeledButton(WakeIcons.redo, "Перезаписать", onClick = onRedo)
            }
        }
    }
}

@Composable
private fun ServerClipCard(
    clip: ClipInfo,
    player: PreviewPlayer,
    onReplace: () -> Unit,
    onDelete: () -> Unit,
) {
    // The key includes updatedAt, so a clip replaced under the same id gets a new key. Id 7 with
    // updatedAt X gives "server-7-X".
    val key = "server-${clip.id}-${clip.updatedAt}"
    val playing = player.playingKey == key
    // The when has no else branch, so it must list every ClipStatus value. Each branch pairs the
    // status text with its colour.
    val (status, statusColor) = when (clip.status) {
        ClipStatus.Processing -> "обрабатывается…" to WakeColors.textMuted
        ClipStatus.Ready -> "готова · ${durationText(clip.durationMs)}" to WakeColors.successText
        ClipStatus.Failed -> "не получилось обработать" to WakeColors.danger
    }
    WakeCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Voice clips get the mic icon and primary tones; any other kind gets the music icon
            // and lavender tones.
            Box(
                Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (clip.kind == ClipKind.Voice) WakeColors.primarySoft else WakeColors.lavenderSoft),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (clip.kind == ClipKind.Voice) WakeIcons.mic else WakeIcons.music,
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = if (clip.kind == ClipKind.Voice) WakeColors.onPrimarySoft else WakeColors.lavenderText,
                )
            }
            Column(Modifier.weight(1f)) {
                // Without braces, the elvis binds inside the else branch. A non-voice clip shows
                // originalName, or "Песня" if that is null.
                Text(
                    if (clip.kind == ClipKind.Voice) "Голосовое сообщение" else clip.originalName ?: "Песня",
                    style = MaterialTheme.typography.titleMedium,
                    color = WakeColors.text,
                )
                Text(status, style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold), color = statusColor)
            }
        }
        val downloadUrl = clip.downloadUrl
        // Listening is offered only for a Ready clip that has a URL. The local val lets it
        // smart-cast for the click lambda, and Api.absolute is applied before parsing.
        if (clip.status == ClipStatus.Ready && downloadUrl != null) {
            PillButton(
                text = if (playing) "Пауза" else "Послушать",
                onClick = { player.toggle(key, Uri.parse(Api.absolute(downloadUrl))) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Replace and Delete show for every status, including Processing and Failed.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            PillButton("Перезаписать", onClick = onReplace, modifier = Modifier.weight(1f), style = PillStyle.Outline)
            PillButton("Удалить", onClick = onDelete, modifier = Modifier.weight(1f), style = PillStyle.Quiet)
        }
    }
}

/** Статичные столбики-«волна»; подсвечиваются, пока запись проигрывается. */
@Composable
private fun Waveform(active: Boolean) {
    // The 20 fixed heights have no link to the audio. The tallest, 64 dp, fits inside the 72 dp
    // row.
    val heights = listOf(18, 34, 52, 40, 64, 46, 28, 56, 38, 22, 44, 60, 36, 50, 26, 42, 58, 30, 48, 20)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        heights.forEach { h ->
            Box(
                Modifier
                    .width(5.dp)
                    .height(h.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(if (active) WakeColors.primary else Color(0xFFF2C2A6)),
            )
        }
    }
}

@Composable
private fun LabeledButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    primary: Boolean = false,
    tint: Color = WakeColors.text,
) {
    // The primary style is a filled 72 dp RoundButton. Any other is a 56 dp outlined circle, and
    // only that one uses tint.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (primary) {
            RoundButton(icon, label, onClick, size = 72.dp, background = WakeColors.primary, tint = Color.White)
        } else {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .border(2.dp, WakeColors.outline, CircleShape)
                    .clickable(role = Role.Button, onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = label, modifier = Modifier.size(22.dp), tint = tint)
            }
        }
        Text(label, style = MaterialTheme.typography.bodySmall, color = WakeColors.textMuted)
    }
}

@Composable
private fun RoundButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    size: Dp,
    background: Color,
    tint: Color,
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(background)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 40% of the button: 96 dp gives 38.4 dp, 88 dp gives 35.2 dp and 72 dp gives
        // 28.8 dp.
        Icon(icon, contentDescription = description, modifier = Modifier.size(size * 0.4f), tint = tint)
    }
}
