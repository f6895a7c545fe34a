/*
 * Clip kinds, written in JSON as the lowercase strings "voice" and "song".
 */
package app.fenvimex.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ClipKind {
    @SerialName("voice")
    Voice,

    @SerialName("song")
    Song,
}
