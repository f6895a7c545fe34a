/*
 * Maps the lowercase serialized names processing, ready and failed onto three enum constants.
 */
package app.fenvimex.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ClipStatus {
    @SerialName("processing")
    Processing,

    @SerialName("ready")
    Ready,

    @SerialName("failed")
    Failed,
}
