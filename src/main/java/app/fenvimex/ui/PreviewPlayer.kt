package app.fenvimex.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Plays clips through one ExoPlayer.
 * [playingKey] is an observable Compose state.
 */
class PreviewPlayer(private val player: ExoPlayer) {
    /**
     * Observable state of which clip is currently playing, or null if none.
     */
    var playingKey by mutableStateOf<String?>(null)
        private set

    /** Starts one clip or stops it - tapping the same one again is a stop button. */
    fun toggle(key: String, uri: Uri) {
        // Tapping a different clip replaces the whole queue with that single clip.
        if (playingKey == key) stop() else playAll(listOf(key to uri))
    }

    /**
     * Plays items back-to-back as a queue.
     */
    fun playAll(clips: List<Pair<String, Uri>>) {
        // An empty list leaves the player and playingKey untouched, so nothing already playing
        // stops.
        if (clips.isEmpty()) return
        val items = clips.map { (key, uri) ->
            MediaItem.Builder().setUri(uri).setMediaId(key).build()
        }
        // This replaces any current queue, and prepare is needed because stop leaves the player
        // idle.
        player.setMediaItems(items)
        player.prepare()
        player.play()
        playingKey = clips.first().first
    }

    fun stop() {
        player.stop()
        playingKey = null
    }

    /** Follows the queue to the next clip, unless playback has been stopped. */
    internal fun onTransition(key: String?) {
        // A transition arriving after stop must not bring playingKey back from null.
        if (playingKey != null) playingKey = key
    }

    /** Playback reached the end. */
    internal fun onFinished() {
        playingKey = null
    }
}

/**
 * Remember a [PreviewPlayer] for a screen. The underlying player reports its transitions and
 * finishes to the [PreviewPlayer], and is released when it leaves composition.
 */
@Composable
fun rememberPreviewPlayer(): PreviewPlayer {
    val context = LocalContext.current
    // Built once and kept across recompositions; the effect below releases it only when this
    // leaves composition.
    val player = remember { ExoPlayer.Builder(context).build() }
    val preview = remember { PreviewPlayer(player) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Transitions caused by changing the playlist itself are not reported; only
                // playback moving between items reaches onTransition.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) return
                preview.onTransition(mediaItem?.mediaId)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) preview.onFinished()
            }

            // An error ends the preview just like reaching the end, so callers see one finish
            // signal either way.
            override fun onPlayerError(error: PlaybackException) {
                preview.onFinished()
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    return preview
}

/** A track's duration, rounded to whole seconds and formatted like a timestamp ("3:42"); "0:00" if unknown. */
fun durationText(milliseconds: Long?): String {
    // Rounds to the nearest second: 222,499 ms gives "3:42", 499 ms gives "0:00". Minutes never
    // roll into hours, so 3,600,000 ms gives "60:00".
    val totalSeconds = (milliseconds ?: 0L).let { (it + 500) / 1000 }
    return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}
