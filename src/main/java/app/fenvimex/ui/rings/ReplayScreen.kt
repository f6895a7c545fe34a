/*
 * Shows the latest ring of one alarm from RingHistory, with one card per recorded clip, and plays
 * the clips through a single preview player, one at a time or all in order. The ring is read when
 * the screen first composes and again only when alarmId changes. With no ring, the screen shows
 * just the top bar and a hint. Each clip gets a string key built from the ring time and the clip
 * id. A card compares its key with the player's playingKey to decide whether it shows pause.
 */
package app.fenvimex.ui.rings

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.fenvimex.data.api.ClipKind
import app.fenvimex.data.rings.RingHistory
import app.fenvimex.log.TimeText
import app.fenvimex.ui.Avatar
import app.fenvimex.ui.PillButton
import app.fenvimex.ui.Plurals
import app.fenvimex.ui.ScreenTopBar
import app.fenvimex.ui.WakeCard
import app.fenvimex.ui.WakeIcons
import app.fenvimex.ui.rememberPreviewPlayer
import app.fenvimex.ui.theme.WakeColors

/** Записи последнего звонка будильника — их можно переслушать. */
@Composable
fun ReplayScreen(alarmId: Long, onBack: () -> Unit) {
    val context = LocalContext.current
    // Being remembered under alarmId, the history is not re-read on recomposition, so a ring
    // recorded while the screen is open appears only after it is reopened.
    val ring = remember(alarmId) { RingHistory.latestFor(context, alarmId) }
    // One player serves every card; its playingKey names the clip that is playing now, if any.
    val player = rememberPreviewPlayer()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WakeColors.background)
            .verticalScroll(rememberScrollState())
            .systemBarsPadding()
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Playback is stopped before leaving, so audio does not go on after the screen has gone.
        ScreenTopBar("Утренние записи") {
            player.stop()
            onBack()
        }
        if (ring == null) {
            Text(
                "Будильник ещё не звонил. Записи появятся здесь после звонка.",
                color = WakeColors.textMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Returns from the Column's content lambda, so nothing below is composed for an alarm
            // that has never rung.
            return@Column
        }
        Text(
            "Звонок ${TimeText.moment(ring.firedAt)} — ${Plurals.records(ring.clips.size)}",
            color = WakeColors.textMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The key names the ring and the clip, so the same clip of another ring plays apart.
        val clips = ring.clips.map { "${ring.firedAt}-${it.id}" to Uri.fromFile(RingHistory.file(context, ring, it)) }
        // Play-all appears only when there are at least two clips; with a single clip, its card
        // does the same job.
        if (clips.size > 1) {
            PillButton("Слушать все подряд", { player.playAll(clips) }, Modifier.fillMaxWidth())
        }
        // zip pairs each clip with its key and Uri by position, which holds because clips was
        // mapped from the same list.
        ring.clips.zip(clips).forEach { (clip, keyed) ->
            val playing = player.playingKey == keyed.first
            WakeCard(onClick = { player.toggle(keyed.first, keyed.second) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(clip.from, size = 40.dp)
                    Column(Modifier.weight(1f)) {
                        Text(clip.from, color = WakeColors.text, style = MaterialTheme.typography.titleMedium)
                        Text(
                            if (clip.kind == ClipKind.Voice) "Голосовое сообщение" else "Песня",
                            color = WakeColors.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Icon(
                        if (playing) WakeIcons.pause else WakeIcons.play,
                        contentDescription = if (playing) "Пауза" else "Послушать",
                        modifier = Modifier.size(24.dp),
                        tint = WakeColors.primary,
                    )
                }
            }
        }
    }
}
