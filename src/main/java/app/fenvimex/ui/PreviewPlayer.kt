package app.fenvimex.ui

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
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
